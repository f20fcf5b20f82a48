package com.evdedex.infra.statemachine;

import com.evdedex.infra.callbacks.LogoutEvdeDexCallBack;
import com.evdedex.infra.sdkstatemachine.logout.PreLogoutCompletionListener;
import com.evdedex.infra.sdkstatemachine.shutdown.ShutDownCompletionListener;

/**
 * The UI layer's steps of the SDK's logout, run in this order: initForLogout, preLogout,
 * shutDownForLogout, logout; then the logout callback hears the outcome.
 */
public interface LogoutProcess {
    void initForLogout();

    void preLogout(PreLogoutCompletionListener listener);

    void shutDownForLogout(ShutDownCompletionListener listener);

    void logout();

    LogoutEvdeDexCallBack getLogoutCallback();
}
