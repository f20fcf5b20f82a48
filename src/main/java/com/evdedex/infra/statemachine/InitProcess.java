package com.evdedex.infra.statemachine;

import com.evdedex.infra.callbacks.InitEvdeDexCallBack;

/**
 * The UI layer's step of the SDK's init, and the callback that hears the outcome.
 */
public interface InitProcess {
    InitEvdeDexCallBack getInitCallback();

    void init();
}
