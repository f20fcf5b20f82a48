package com.evdedex.infra.statemachine;

import com.evdedex.infra.sdkstatemachine.shutdown.ShutDownCompletionListener;

/**
 * The UI layer's step of the SDK's shutdown; it tells the listener when it is done.
 */
public interface ShutDownProcess {
    void shutDown(ShutDownCompletionListener listener);
}
