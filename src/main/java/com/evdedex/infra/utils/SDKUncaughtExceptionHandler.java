/*
 * Logs uncaught exceptions and calls Infra.instance.restart(), but only logs when a crash comes
 * within CRASH_IN_LOOP ms of the last restarting crash. The static lastCrashTime is shared by
 * every caller of the single instance.
 */
package com.evdedex.infra.utils;

import com.evdedex.infra.Infra;
import com.evdedex.infra.log.LPMobileLog;

public class SDKUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = SDKUncaughtExceptionHandler.class.getSimpleName();

    private static final long CRASH_IN_LOOP = 5000;
    private static long lastCrashTime = 0;

    private final static SDKUncaughtExceptionHandler instance = new SDKUncaughtExceptionHandler();

    protected static SDKUncaughtExceptionHandler getInstance() {
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // lastCrashTime changes only on restart: crashes at 0, 3000 and 6000 ms give restart,
            // loop log, restart.
            if (System.currentTimeMillis() - lastCrashTime < CRASH_IN_LOOP) {
                LPMobileLog.e(TAG + ": LOOP! " + thread.getName(), ex);
            } else {
                lastCrashTime = System.currentTimeMillis();
                LPMobileLog.e(TAG + ": " + thread.getName(), ex);
                Infra.instance.restart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
