package com.evdedex.infra.callbacks;

/**
 * Tells the host app how the SDK's logout ended.
 */
public interface LogoutEvdeDexCallBack {
    void onLogoutSucceed();

    void onLogoutFailed();
}
