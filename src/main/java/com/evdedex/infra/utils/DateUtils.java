package com.evdedex.infra.utils;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateUtils {

    /**
     * The custom pattern when one is given, else the locale's date and time format of the given
     * styles.
     */
    public static DateFormat getDateFormat(String customFormat, int dateStyle, int timeStyle) {
        if (!TextUtils.isEmpty(customFormat)) {
            return new SimpleDateFormat(customFormat);
        }
        return DateFormat.getDateTimeInstance(dateStyle, timeStyle);
    }
}
