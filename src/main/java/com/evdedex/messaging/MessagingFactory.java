/*
 * Runs the SDK's init, shutdown and logout through one shared instance and holds the single
 * Messaging controller. init readies Infra and Loggos, creates the controller, runs the UI's init
 * step and then reports to the init callback. shutDown and logout each wait for the UI layer's
 * shutdown listener before stopping the controller and Loggos. Logout then wipes the stored user
 * data and only after that drops the controller, runs the UI's logout step and reports success.
 * mInitialized is volatile because isInitialized reads it without the lock that init holds.
 */
package com.evdedex.messaging;

import android.content.Context;

import com.evdedex.infra.Infra;
import com.evdedex.infra.callbacks.LogoutEvdeDexCallBack;
import com.evdedex.infra.database.DBHelper;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.messaging.R;
import com.evdedex.infra.messaging_ui.MessagingUiInitData;
import com.evdedex.infra.sdkstatemachine.logout.PreLogoutCompletionListener;
import com.evdedex.infra.sdkstatemachine.shutdown.ShutDownCompletionListener;
import com.evdedex.infra.statemachine.InitProcess;
import com.evdedex.infra.statemachine.LogoutProcess;
import com.evdedex.infra.statemachine.ShutDownProcess;
import com.evdedex.infra.utils.ImageUtils;

/**
 * Runs the SDK's init, shutdown and logout, with the UI layer's steps, and holds the one
 * Messaging controller.
 */
public class MessagingFactory {
    private static final String TAG = MessagingFactory.class.getSimpleName();
    private static MessagingFactory sInstance;

    private Messaging mController;
    private volatile boolean mInitialized;

    /**
     * Lazily creates the instance. The method is synchronized so that two first calls cannot build
     * two factories.
     */
    public static synchronized MessagingFactory getInstance() {
        if (sInstance == null) {
            sInstance = new MessagingFactory();
        }
        return sInstance;
    }

    public Messaging getController() {
        return mController;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Makes Infra ready, with Loggos for the brand and the log server setting, creates the
     * controller unless the SDK runs already, runs the UI's init step and tells the callback.
     */
    public synchronized void init(Context context, MessagingUiInitData initData, InitProcess initProcess) {
        try {
            Infra.instance.init(context);
            Infra.instance.getLoggos().init(initData.getBrandId(), context.getString(R.string.evdedex_log_domain));
            // A new controller is built when there is none, or after shutDownMessaging has cleared
            // mInitialized, since that controller was shut down. A repeated init while already
            // initialized keeps the existing controller.
            if (mController == null || !mInitialized) {
                mController = new Messaging(context, initData.getAppId());
            }
            initProcess.init();
            // The flag is set only after initProcess.init() returns. If any earlier step throws,
            // the flag stays false, onInitFailed runs, and the return skips the success log and
            // onInitSucceed.
            mInitialized = true;
        } catch (Exception e) {
            LPMobileLog.e(TAG, e);
            if (initProcess.getInitCallback() != null) {
                initProcess.getInitCallback().onInitFailed(e);
            }
            return;
        }
        LPMobileLog.i(TAG, "init: SDK initialized for " + initData.getBrandId());
        if (initProcess.getInitCallback() != null) {
            initProcess.getInitCallback().onInitSucceed();
        }
    }

    public void shutDown(ShutDownProcess shutDownProcess) {
        shutDownProcess.shutDown(new ShutDownCompletionListener() {
            @Override
            public void shutDownCompleted() {
                // Messaging and Loggos stop only after the UI reports that it has shut down.
                shutDownMessaging();
            }

            @Override
            public void shutDownFailed() {
                // On failure nothing is stopped and mInitialized keeps its value.
                LPMobileLog.w(TAG, "shutDown: the UI failed to shut down");
            }
        });
    }

    /**
     * Stops whatever exists and clears mInitialized, but keeps mController. A later init replaces
     * it; only clearUserData sets it to null.
     */
    private void shutDownMessaging() {
        if (mController != null) {
            mController.shutDown();
        }
        if (Infra.instance.getLoggos() != null) {
            Infra.instance.getLoggos().shutdown();
        }
        mInitialized = false;
        LPMobileLog.i(TAG, "SDK shut down");
    }

    /**
     * Shuts the SDK down and removes all it keeps for the user: conversations, messages, users,
     * files, images and preferences; then the UI's logout step runs and the callback hears success.
     */
    public void logout(Context context, MessagingUiInitData initData, final LogoutProcess logoutProcess) {
        // Infra is initialized even if the SDK never was, because the database and preferences
        // cleared later go through it.
        Infra.instance.init(context);
        logoutProcess.initForLogout();
        // The steps are chained through listeners: pre-logout, then the UI shutdown, then stopping
        // Messaging, then clearing data. Each step starts only when the one before it completes.
        logoutProcess.preLogout(new PreLogoutCompletionListener() {
            @Override
            public void preLogoutCompleted() {
                logoutProcess.shutDownForLogout(new ShutDownCompletionListener() {
                    @Override
                    public void shutDownCompleted() {
                        shutDownMessaging();
                        clearUserData(logoutProcess);
                    }

                    @Override
                    public void shutDownFailed() {
                        // The UI failed to shut down, so Messaging keeps running, no data is
                        // cleared, and the callback hears onLogoutFailed.
                        if (logoutProcess.getLogoutCallback() != null) {
                            logoutProcess.getLogoutCallback().onLogoutFailed();
                        }
                    }
                });
            }
        });
    }

    private void clearUserData(final LogoutProcess logoutProcess) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Void>() {
            @Override
            public Void query() {
                // Empties the conversations, messages, users and files tables. A null where-clause
                // makes delete remove every row.
                for (String table : new String[]{DBHelper.CONVERSATIONS_TABLE, DBHelper.MESSAGES_TABLE, DBHelper.USERS_TABLE, FilesTable.TABLE_NAME}) {
                    DBHelper.getDatabase().delete(table, null, null);
                }
                ImageUtils.deleteImageFolder();
                PreferenceManager.getInstance().clearAll();
                return null;
            }
        }).setPostQueryOnUI(new DataBaseCommand.QueryCallback<Void>() {
            @Override
            public void onResult(Void data) {
                // The controller is dropped, and the UI's logout and success callback run, only
                // after every delete in query() has finished.
                mController = null;
                logoutProcess.logout();
                LogoutEvdeDexCallBack callback = logoutProcess.getLogoutCallback();
                if (callback != null) {
                    callback.onLogoutSucceed();
                }
            }
        }).execute();
    }
}
