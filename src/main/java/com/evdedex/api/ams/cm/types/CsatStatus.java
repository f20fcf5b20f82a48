/*
 * Names CSAT survey states; get maps null or empty text to EMPTY and other text through valueOf.
 */
package com.evdedex.api.ams.cm.types;

import android.text.TextUtils;

public enum CsatStatus {
   FILLED, PARTIALLY_FILLED, SKIPPED, EMPTY;

   public String getValue() {
      return name();
   }

   public static CsatStatus get(String value) {
      return TextUtils.isEmpty(value) ? EMPTY : CsatStatus.valueOf(value);
   }

}
