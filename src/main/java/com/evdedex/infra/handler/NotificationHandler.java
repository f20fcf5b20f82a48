/*
 * Builds and posts one Android notification per brand that opens a chosen activity when tapped. A
 * caller constructs it with brand, context and target activity class, may adjust icon, auto-cancel
 * and defaults through chained setters, then calls showNotification. That call makes a
 * PendingIntent carrying the brand id, builds the notification from the stored fields and posts it
 * with the brand as tag and a fixed id. Because tag and id together identify the notification,
 * each new show for a brand replaces that brand's earlier one, and the static hideNotification
 * removes it by the same pair.
 */
package com.evdedex.infra.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evdedex.infra.log.LPMobileLog;

/**
 * Notification handler. creates notifications and handles all the relevant logic
 */

public class NotificationHandler {

    private static final String TAG = NotificationHandler.class.getSimpleName();

    private final Context mContext;
    /**
     * Stays 0 unless setIconResourceId is called, and is passed unchanged to setSmallIcon.
     */
    private int mIconResourceId;
    private final String mTitle;
    private final String mMessage;
    /**
     * setNotificationDefaults replaces this whole mask rather than adding flags to it.
     */
    private int mNotificationDefaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
    private Class<?> mStartActivityClass;
    /**
     * True by default, so tapping the notification dismisses it.
     */
    private boolean mAutoCancel = true;
    // notification ID to always show as one notification for this SDK
    private static final int NOTIFICATION_ID = 1212322;
    /**
     * Used both as the notification tag and as the "brand_id" extra of the launch intent.
     */
    private final String mBrandId;


    /**
     * Title and message may be null; the three-argument constructor passes null for both.
     */
    public NotificationHandler(String brandId, Context context, Class<?> startActivityClass, String title, String message) {
        mContext = context;
        mBrandId = brandId;
        mStartActivityClass = startActivityClass;
        mTitle = title;
        mMessage = message;
    }

    public NotificationHandler(String brandId, Context context, Class<?> startActivityClass) {
        this(brandId, context, startActivityClass, null, null);
    }

    /**
     * The setters return this for chaining and only take effect for notifications built after the
     * call, since the fields are read in createNotificationBuilder.
     */
    public NotificationHandler setIconResourceId(int iconResourceId) {
        this.mIconResourceId = iconResourceId;
        return this;
    }

    public NotificationHandler setAutoCancel(boolean autoCancel) {
        this.mAutoCancel = autoCancel;
        return this;
    }

    public NotificationHandler setNotificationDefaults(int notificationDefaults) {
        this.mNotificationDefaults = notificationDefaults;
        return this;
    }

    /**
     * Removes the notification only when brandId equals the tag that showNotification posted with.
     */
    public static void hideNotification(Context context, String brandId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(brandId, NOTIFICATION_ID);
    }

    /**
     * When createPendingIntent returns null, because the class or context is missing, nothing is
     * posted and the failure is only logged.
     */
    public void showNotification() {
        LPMobileLog.i(TAG, "show notification, title = " + mTitle);
        PendingIntent pendingIntent = createPendingIntent(mBrandId);
        if (pendingIntent != null) {
            NotificationCompat.Builder notificationBuilder = createNotificationBuilder(pendingIntent);
            Notification notification = notificationBuilder.build();
            getNotificationManager().notify(mBrandId, NOTIFICATION_ID, notification);
        }
    }

    private NotificationCompat.Builder createNotificationBuilder(PendingIntent pendingIntent) {
        NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(mContext)
                .setContentIntent(pendingIntent)
                .setContentTitle(mTitle)
                .setAutoCancel(mAutoCancel)
                .setDefaults(mNotificationDefaults)
                .setSmallIcon(mIconResourceId)
                .setContentText(mMessage);

        // Optional: set category to the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Applied only on Lollipop and later; older versions keep the builder's default
            // category and priority.
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        return builder;
    }

    private PendingIntent createPendingIntent(String accountId) {
        LPMobileLog.d(TAG, "createPendingIntent with brand " + accountId);
        PendingIntent pendingIntent;

        // Either missing value makes the method return null instead of throwing.
        if (mStartActivityClass == null || mContext == null) {
            LPMobileLog.e(TAG, "createPendingIntent: target class or context not available");
            pendingIntent = null;
        } else {
            Intent intent = new Intent(mContext, mStartActivityClass);
            intent.putExtra("brand_id", accountId);
            // Android matches PendingIntents without looking at extras, so the request code comes
            // from the brand: each brand keeps its own intent, and FLAG_UPDATE_CURRENT rewrites
            // only that brand's.
            int requestCode = accountId.hashCode();
            pendingIntent = PendingIntent.getActivity(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }

    private NotificationManager getNotificationManager() {
        // Looked up from the context on each call rather than cached.
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
