/*
 * Implements the messaging screen layer on top of the messaging core obtained from
 * MessagingFactory. Init, shutdown and logout each hand the core a process object whose callbacks
 * this class fills in, so its own state (configuration, init data, notification setup) changes
 * only when the core calls back. The stored configuration's feature map feeds both the
 * conversation fragment and the intent that opens the conversation activity. Agent avatar taps
 * look up the agent's profile in the core's user store in the background and pass the result to
 * the core's events proxy.
 */
package com.evdedex.infra.messaging_ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.evdedex.infra.Clearable;
import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.callbacks.InitEvdeDexCallBack;
import com.evdedex.infra.callbacks.LogoutEvdeDexCallBack;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.messaging_ui.fragment.ConversationFragment;
import com.evdedex.infra.messaging_ui.notification.NotificationController;
import com.evdedex.infra.sdkstatemachine.logout.PreLogoutCompletionListener;
import com.evdedex.infra.sdkstatemachine.shutdown.ShutDownCompletionListener;
import com.evdedex.infra.statemachine.InitProcess;
import com.evdedex.infra.statemachine.LogoutProcess;
import com.evdedex.infra.statemachine.ShutDownProcess;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.model.AgentData;
import com.evdedex.messaging.model.MessagingUserProfile;

public class MessagingUi implements IMessagingUi, Clearable {

    protected static final String TAG = MessagingUi.class.getSimpleName();
    /**
     * Set only inside the init callback, so it stays null until the core runs that callback.
     */
    MessagingUiInitData mInitData;
    protected MessagingUiConfiguration mMessagingUiConfiguration;

    public MessagingUi() {

    }

    @Override
    public void init(Context context, final MessagingUiInitData initData, final MessagingUiConfiguration configuration) {
        // The configuration and init data are assigned in the callback below, not here, so they
        // stay unchanged until the core runs it.
        MessagingFactory.getInstance().init(context, initData, new InitProcess() {
            @Override
            public InitEvdeDexCallBack getInitCallback() {
                return initData.getInitCallBack();
            }

            @Override
            public void init() {
                LPMobileLog.d(TAG, "Initializing...");
                mMessagingUiConfiguration = configuration;
                mInitData = initData;
                NotificationController.instance.init(context);
            }
        });
    }

    @Override
    public void setConfiguration(MessagingUiConfiguration configuration) {
        // Replaces the configuration at once, unlike init, which waits for the core's callback.
        mMessagingUiConfiguration = configuration;
    }

    public MessagingUiInitData getInitData() {
        return mInitData;
    }

    @Override
    public void shutDown(final ShutDownCompletionListener shutDownCompletionListener) {
        // Shutdown is refused while the brand's UI is in the foreground: the listener, if given,
        // gets shutDownFailed and the core is not asked to shut down.
        ForegroundService foregroundService = ForegroundService.getInstance();
        if (foregroundService.isBrandForeground()) {
            LPMobileLog.e(TAG, "shutDown: messaging is in the foreground. Cannot shutdown");
            if (shutDownCompletionListener != null) {
                shutDownCompletionListener.shutDownFailed();
            }
            return;
        }
        MessagingFactory.getInstance().shutDown(new ShutDownProcess() {
            @Override
            public void shutDown(ShutDownCompletionListener listener) {
                LPMobileLog.d(TAG, "Shutting down...");
                messagingUiShutdown();
                // The core's listener is told first, then the caller's optional listener.
                listener.shutDownCompleted();
                if (shutDownCompletionListener != null)
                    shutDownCompletionListener.shutDownCompleted();
            }
        });
    }

    private void messagingUiShutdown() {
    }

    @Override
    public void clear() {
        // Clearing drops notification state only; configuration and init data are kept.
        NotificationController.instance.clear();
    }


    public void restart() {
    }

    @Override
    public Fragment getConversationFragment(String brandId, String authKey) {
        // With no configuration set, the fragment gets a null feature map.
        return ConversationFragment.newInstance(brandId, authKey, mMessagingUiConfiguration == null ? null : mMessagingUiConfiguration.getAllFeatures());
    }


    @Override
    public boolean showConversation(Activity activity, String brandId, String authKey) {
        Intent activityIntent = new Intent(activity, ConversationActivity.class);
        activityIntent.putExtra("brand_id", brandId);
        activityIntent.putExtra("auth_key", authKey);
        // Features are attached only when a configuration with at least one entry exists, and the
        // should_use_configuration flag is set together with them.
        if (mMessagingUiConfiguration != null &&
                mMessagingUiConfiguration.getAllFeatures() != null &
                        mMessagingUiConfiguration.getAllFeatures().size() > 0) {
            activityIntent.putExtra("features_configuration", mMessagingUiConfiguration.getAllFeatures());
            activityIntent.putExtra("should_use_configuration", true);
        }
        // The pending intent is built only once, on the first show; later calls keep the first
        // brandId and authKey in it even if they differ.
        if (MessagingFactory.getInstance().getController().getImageServicePendingIntent() == null) {
            Intent intent = new Intent(activity, ConversationActivity.class);
            intent.putExtra("brand_id", brandId);
            intent.putExtra("auth_key", authKey);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
            MessagingFactory.getInstance().getController().setImageServicePendingIntent(pendingIntent);
        }
        activity.startActivity(activityIntent);

        // Always returns true; no failure is reported to the caller.
        return true;
    }

    @Override
    public void hideConversation(Activity activity) {
        Intent hideIntent = new Intent(activity, ConversationActivity.class);
        hideIntent.putExtra(ConversationActivity.CONVERSATION_ACTION, ConversationActivity.HIDE_CONVERSATION_ACTION);
        // SINGLE_TOP with CLEAR_TOP delivers the hide action to a running ConversationActivity
        // instead of stacking a new one, removing any activities above it.
        hideIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivity(hideIntent);
    }

    @Override
    public void onAgentAvatarTapped(String agentId) {
        // A null or empty agent id does nothing, and no event is sent.
        if (!TextUtils.isEmpty(agentId)) {
            MessagingFactory.getInstance().getController().amsUsers.getUserById(agentId)
                    .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<MessagingUserProfile>() {
                @Override
                public void onResult(MessagingUserProfile messagingUserProfile) {
                    // A missing profile still produces an event, carrying an AgentData with no
                    // fields filled.
                    AgentData agentData = new AgentData();

                    if (messagingUserProfile != null) {
                        agentData.mFirstName = messagingUserProfile.getFirstName();
                        agentData.mLastName = messagingUserProfile.getLastName();
                        agentData.mAvatarURL = messagingUserProfile.getAvatarUrl();
                        // The profile description is used as the employee id.
                        agentData.mEmployeeId = messagingUserProfile.getDescription();
                        agentData.mNickName = messagingUserProfile.getNickname();
                    }
                    MessagingFactory.getInstance().getController().mEventsProxy.onAgentAvatarTapped(agentData);
                }
            }).execute();

        }
    }

    @Override
    public void logout(Context context, MessagingUiInitData initData, final LogoutEvdeDexCallBack logoutEvdeDexCallBack) {
        // Each logout step is supplied to the core: pre-logout and shutdown complete at once, and
        // the final logout step clears notification state through clear.
        MessagingFactory.getInstance().logout(context, initData, new LogoutProcess() {
            @Override
            public void initForLogout() {
                LPMobileLog.d(TAG, "initForLogout...");
            }

            @Override
            public void preLogout(PreLogoutCompletionListener listener) {
                listener.preLogoutCompleted();
            }

            @Override
            public void shutDownForLogout(ShutDownCompletionListener listener) {
                messagingUiShutdown();
                listener.shutDownCompleted();
            }

            @Override
            public void logout() {
                MessagingUi.this.clear();
            }

            @Override
            public LogoutEvdeDexCallBack getLogoutCallback() {
                return logoutEvdeDexCallBack;
            }
        });
    }

    @Override
    public boolean isInitialized() {
       // Initialization is judged by the core alone, not by whether this instance's init callback
       // has run.
       return MessagingFactory.getInstance().isInitialized();
    }
}
