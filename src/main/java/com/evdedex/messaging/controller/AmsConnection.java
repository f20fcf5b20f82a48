package com.evdedex.messaging.controller;

/**
 * The state of a brand's connection: connected, its conversations updated, its clock diff.
 */
public class AmsConnection {
    private volatile boolean mIsConnecting;
    private volatile boolean mIsConnected;
    private volatile boolean mIsUpdated;
    private volatile long mClockDiff;

    public boolean isConnecting() {
        return mIsConnecting;
    }

    public void setIsConnecting(boolean isConnecting) {
        mIsConnecting = isConnecting;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    /**
     * True once the conversations the server had at subscription time are stored.
     */
    public boolean isUpdated() {
        return mIsUpdated;
    }

    public void setIsUpdated(boolean isUpdated) {
        mIsUpdated = isUpdated;
    }

    public long getClockDiff() {
        return mClockDiff;
    }

    public void setClockDiff(long clockDiff) {
        mClockDiff = clockDiff;
    }
}
