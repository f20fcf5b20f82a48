package com.evdedex.infra.network;

import java.io.IOException;

/**
 * Backoff policy.
 */
public interface BackOff {
    /**
     * Indicates that no more retries should be made for use in {@link #getNextBackOffMillis()}.
     */
    long STOP = -1L;

    /**
     * Fixed millis for use in {@link #getNextBackOffMillis()}.
     */
    long ZERO = 0L;

    /**
     * Reset the back-off to its original values.
     */
    public void reset() throws IOException;

    /**
     * Gets the number of milliseconds to wait before the next retry or {@link #STOP} if the operation
     * should be aborted.
     */
    public long getNextBackOffMillis();

    /**
     * Calculate the {@link #getNextBackOffMillis()} value
     */
    public void calculateNextBackOffMillis();

    /**
     * Return the number of the next retry
     */
    public int getRetryNumber();

    /**
     * Constant that indicates the back-off policy that always returns zero milliseconds.
     */
    public static final BackOff ZERO_BACKOFF = new BackOff() {
        public void reset() throws IOException {
        }

        public void calculateNextBackOffMillis() {
        }

        @Override
        public int getRetryNumber() {
            // No state is kept, so the retry count stays 0 and reset has nothing to undo.
            return 0;
        }

        // Always zero and never STOP, so callers retry at once with no limit from this policy.
        public long getNextBackOffMillis() {
            return ZERO;
        }
    };

    /**
     * Constant that indicates the back-off policy that always returns {@link #STOP}.
     */
    BackOff STOP_BACKOFF = new BackOff() {
        public void reset() throws IOException {
        }

        // Always STOP, so the first check aborts and no retry is made.
        public long getNextBackOffMillis() {
            return STOP;
        }

        public void calculateNextBackOffMillis() {
        }

        @Override
        public int getRetryNumber() {
            return 0;
        }
    };
}
