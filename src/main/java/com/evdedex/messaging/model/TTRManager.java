package com.evdedex.messaging.model;

import com.evdedex.infra.log.LPMobileLog;

/**
 * The time-to-response of a target's conversation: until when the server delays answers (off
 * hours), in local time.
 */
public class TTRManager {
    private static final String TAG = TTRManager.class.getSimpleName();

    private final String mTargetId;
    private long mDelayTillWhen = -1;

    public TTRManager(String targetId) {
        mTargetId = targetId;
    }

    /**
     * The server's time is moved to local time by the clock diff; -1 or 0 stand for no delay.
     */
    public void updateTTR(long effectiveTTR, long delayTillWhen, long clockDiff) {
        mDelayTillWhen = delayTillWhen > 0 ? delayTillWhen + clockDiff : -1;
        LPMobileLog.d(TAG, mTargetId + ": effective TTR " + effectiveTTR + ", delayed till " + mDelayTillWhen);
    }

    /**
     * True while the server delays answers to a time still to come.
     */
    public boolean isOffHours() {
        return mDelayTillWhen > System.currentTimeMillis();
    }
}
