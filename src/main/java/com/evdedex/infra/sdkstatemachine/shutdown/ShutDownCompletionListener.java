/*
 * Hears whether a shutdown step finished or failed.
 */
package com.evdedex.infra.sdkstatemachine.shutdown;

public interface ShutDownCompletionListener {
    void shutDownCompleted();

    void shutDownFailed();
}
