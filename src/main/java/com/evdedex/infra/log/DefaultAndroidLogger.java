/*
 * Implements ILogger by passing each tag and message straight to android.util.Log at the same
 * level: debug, info, warning or error.
 */
package com.evdedex.infra.log;

import android.util.Log;

/**
 * Writes to the Android log.
 */
public class DefaultAndroidLogger implements ILogger {

    @Override
    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void e(String tag, String message) {
        Log.e(tag, message);
    }
}
