package com.evdedex.messaging.model;

/**
 * The time-to-response of a target's conversation: when the agent is expected to answer, and
 * until when answers are delayed (off hours), both in local time.
 */
public class TTRManager {
    private final String mTargetId;
    private long mEffectiveTTR = -1;
    private long mDelayTillWhen = -1;

    public TTRManager(String targetId) {
        mTargetId = targetId;
    }

    /**
     * The server's times are moved to local time by the clock diff; -1 or 0 stand for none.
     */
    public void updateTTR(long effectiveTTR, long delayTillWhen, long clockDiff) {
        mEffectiveTTR = effectiveTTR > 0 ? effectiveTTR + clockDiff : -1;
        mDelayTillWhen = delayTillWhen > 0 ? delayTillWhen + clockDiff : -1;
    }

    public long getEffectiveTTR() {
        return mEffectiveTTR;
    }

    /**
     * True while the server delays answers to a time still to come.
     */
    public boolean isOffHours() {
        return mDelayTillWhen > System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return mTargetId + ": ttr " + mEffectiveTTR + ", delay till " + mDelayTillWhen;
    }
}
