package com.evdedex.api.ams.aam;

import org.json.JSONObject;

/**
 * A cobrowse dialog, whose metaData is handed on to the app as it came.
 */
public class CobrowseDialog extends Dialog {
    public String metaData;

    public CobrowseDialog(JSONObject json) {
        super(json);
        JSONObject meta = json.optJSONObject("metaData");
        metaData = meta != null ? meta.toString() : json.optString("metaData", null);
    }
}
