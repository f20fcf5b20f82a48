/*
 * Declares the operations of the messaging screen layer: setup with context, init data and
 * configuration; getting, opening and closing a conversation for a brand and auth key; reacting to
 * an agent avatar tap; and shutdown and logout with their completion callbacks.
 */
package com.evdedex.infra.messaging_ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.evdedex.infra.callbacks.LogoutEvdeDexCallBack;
import com.evdedex.infra.sdkstatemachine.shutdown.ShutDownCompletionListener;

public interface IMessagingUi {

    void init(Context context, MessagingUiInitData initData, MessagingUiConfiguration configuration);

    boolean isInitialized();

    void setConfiguration(MessagingUiConfiguration configuration);


    Fragment getConversationFragment(String brandId, String authKey);

    boolean showConversation(Activity activity, String brandId, String authKey);

    void hideConversation(Activity activity);

    void onAgentAvatarTapped(String agentId);

    void shutDown(ShutDownCompletionListener shutDownCompletionListener);

    void logout(Context context, MessagingUiInitData initData, LogoutEvdeDexCallBack logoutEvdeDexCallBack);

}
