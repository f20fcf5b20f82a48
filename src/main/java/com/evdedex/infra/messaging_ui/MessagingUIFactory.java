/*
 * Holds one process-wide instance that forwards every interface call to a single MessagingUi it
 * owns. In this class the delegate is created lazily, only by init and logout, and every other
 * forwarding method uses the field as it stands, so init or logout must run before them. The
 * instance itself is built on the first getInstance call.
 */
package com.evdedex.infra.messaging_ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.evdedex.infra.Clearable;
import com.evdedex.infra.callbacks.LogoutEvdeDexCallBack;
import com.evdedex.infra.messaging_ui.configuration.UIConfigurationKeys;
import com.evdedex.infra.sdkstatemachine.shutdown.ShutDownCompletionListener;

public class MessagingUIFactory implements IMessagingUi, Clearable {
    protected static MessagingUIFactory instance = null;
    protected MessagingUi mMessagingUi;

    protected MessagingUIFactory() {
    }

    /**
     * Double-checked creation: the outer check skips locking once the instance exists, and the
     * inner check under the class lock keeps two racing first callers from each building one.
     */
    public static MessagingUIFactory getInstance() {
        if (instance == null) {
            synchronized (MessagingUIFactory.class) {
                if (instance == null) {
                    instance = new MessagingUIFactory();
                }
            }
        }

        return instance;
    }

    /**
     * Synchronized so that concurrent init calls share one delegate; a second init reuses the
     * existing delegate and runs its init again.
     */
    public synchronized void init(Context context, MessagingUiInitData initData, MessagingUiConfiguration configuration) {
        initializeMessagingUI();
        mMessagingUi.init(context, initData, configuration);
    }

    private void initializeMessagingUI() {
        if (mMessagingUi == null) {
            mMessagingUi = new MessagingUi();
        }
    }

    /**
     * Reports false before the first init or logout, since the delegate is still null; after that
     * it defers to the delegate.
     */
    public boolean isInitialized() {
        return mMessagingUi != null && mMessagingUi.isInitialized();
    }

    @NonNull
    protected MessagingUi createController() {
        return new MessagingUi();
    }

    public MessagingUi getMessagingUi() {
        return mMessagingUi;
    }

    @Override
    public void clear() {
        mMessagingUi.clear();
    }

    @Override
    public Fragment getConversationFragment(String brandId, String authKey) {
        return mMessagingUi.getConversationFragment(brandId, authKey);
    }

    @Override
    public boolean showConversation(Activity activity, String brandId, String authKey) {
        return mMessagingUi.showConversation(activity, brandId, authKey);
    }

    @Override
    public void hideConversation(Activity activity) {
        mMessagingUi.hideConversation(activity);
    }

    @Override
    public void onAgentAvatarTapped(String agentId) {
        mMessagingUi.onAgentAvatarTapped(agentId);
    }

    @Override
    public void shutDown(ShutDownCompletionListener shutDownCompletionListener) {
        mMessagingUi.shutDown(shutDownCompletionListener);
    }

    @Override
    public void setConfiguration(MessagingUiConfiguration configuration) {
        mMessagingUi.setConfiguration(configuration);
    }

    @Override
    public void logout(Context context, MessagingUiInitData initData, LogoutEvdeDexCallBack logoutEvdeDexCallBack) {
        // Logout creates the delegate if needed, so it can run even when init never has.
        initializeMessagingUI();
        mMessagingUi.logout(context, initData, logoutEvdeDexCallBack);
    }

    public UIConfigurationKeys getConfigurationKeys() {
        return new UIConfigurationKeys();
    }

    public void restart() {
        mMessagingUi.restart();
    }
}
