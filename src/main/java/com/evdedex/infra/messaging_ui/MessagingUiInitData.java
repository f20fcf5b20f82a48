package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.callbacks.InitEvdeDexCallBack;

/**
 * What the host app gives the SDK's init: its brand, its app id and the init callback.
 */
public class MessagingUiInitData {
    private final String mBrandId;
    private final String mAppId;
    private final InitEvdeDexCallBack mInitCallBack;

    public MessagingUiInitData(String brandId, String appId, InitEvdeDexCallBack initCallBack) {
        mBrandId = brandId;
        mAppId = appId;
        mInitCallBack = initCallBack;
    }

    public String getBrandId() {
        return mBrandId;
    }

    public String getAppId() {
        return mAppId;
    }

    public InitEvdeDexCallBack getInitCallBack() {
        return mInitCallBack;
    }
}
