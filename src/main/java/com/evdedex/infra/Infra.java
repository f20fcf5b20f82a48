package com.evdedex.infra;

import android.content.Context;

import com.evdedex.infra.database.DBHelper;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.log.logreporter.loggos.Loggos;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.network.socket.SocketManager;

/**
 * The SDK's infrastructure: the application context, the preferences, the database and Loggos.
 */
public class Infra {
    private static final String TAG = Infra.class.getSimpleName();
    private static final String FILE_PROVIDER_AUTHORITY_PREFIX = "com.evdedex.infra.fileprovider.";

    public static final Infra instance = new Infra();

    private Context mAppContext;
    private Loggos mLoggos;

    private Infra() {
    }

    /**
     * Makes the infrastructure ready for the given context's application. A second call for the
     * same application keeps what is there; another application gets new preferences and database.
     */
    public synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext != mAppContext) {
            mAppContext = appContext;
            PreferenceManager.reset();
            DBHelper.reset();
            mLoggos = null;
        }
        if (mLoggos == null) {
            mLoggos = new Loggos();
            LPMobileLog.d(TAG, "init: infra ready");
        }
    }

    public Context getApplicationContext() {
        return mAppContext;
    }

    public Loggos getLoggos() {
        return mLoggos;
    }

    /**
     * Brings the SDK back after a crash: the sockets are closed, so that the next connect opens
     * them anew. Loggos stays, with the messages it queued, the crash report among them.
     */
    public void restart() {
        LPMobileLog.i(TAG, "restart: restarting the SDK's infrastructure");
        SocketManager.getInstance().closeAll();
    }

    /**
     * The app's FileProvider authority is this prefix and the app's package name.
     */
    public static String getFileProviderAuthorityPrefix() {
        return FILE_PROVIDER_AUTHORITY_PREFIX;
    }
}
