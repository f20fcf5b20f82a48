package com.evdedex.infra.callbacks;

/**
 * Tells the host app how the SDK's init ended.
 */
public interface InitEvdeDexCallBack {
    void onInitSucceed();

    void onInitFailed(Exception e);
}
