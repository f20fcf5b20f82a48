/*
 * A single shared instance. Once init has been given a context, it listens on the local broadcast
 * bus for new agent messages and shows a notification for each one whose brand is not registered
 * as foreground. It records the notified brands, so that clear can hide those notifications and
 * empty the set.
 */
package com.evdedex.infra.messaging_ui.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evdedex.infra.Clearable;
import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.handler.NotificationHandler;
import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.messaging.model.AmsMessages;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Shows a notification when an agent's message arrives for a brand whose conversation screen is
 * not in front; it opens that brand's conversation screen.
 */
public class NotificationController implements Clearable {
    public static final NotificationController instance = new NotificationController();

    /**
     * clear locks this set while it iterates, because iterating a synchronized set requires the
     * caller to hold its lock.
     */
    private final Set<String> mNotifiedBrands = Collections.synchronizedSet(new HashSet<String>());
    private Context mContext;

    private final BroadcastReceiver mNewAgentMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNewAgentMessage(intent.getStringExtra(AmsMessages.EXTRA_TARGET_ID), intent.getStringExtra(AmsMessages.EXTRA_MESSAGE_TEXT));
        }
    };

    /**
     * Starts listening for agents' messages in the context's application.
     */
    public synchronized void init(Context context) {
        // A second init first removes the receiver from the old context, so one broadcast cannot
        // trigger two notifications.
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mNewAgentMessageReceiver);
        }
        // The application context outlives any activity, so keeping it here does not hold on to a
        // screen.
        mContext = context.getApplicationContext();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mNewAgentMessageReceiver, new IntentFilter(AmsMessages.BROADCAST_NEW_AGENT_MESSAGE));
    }

    private void onNewAgentMessage(String brandId, String text) {
        // A message with no brand id, or one whose brand's conversation is in front, gets no
        // notification.
        if (brandId == null || ForegroundService.getInstance().isBrandForeground(brandId)) {
            return;
        }
        new NotificationHandler(brandId, mContext, ConversationActivity.class, mContext.getString(R.string.lp_notification_title), text)
                .setIconResourceId(R.drawable.lpui_ic_notification)
                .showNotification();
        // A brand notified twice is stored once, and clear hides its notification once.
        mNotifiedBrands.add(brandId);
    }

    /**
     * Hides the notifications it showed.
     */
    @Override
    public void clear() {
        synchronized (mNotifiedBrands) {
            for (String brandId : mNotifiedBrands) {
                NotificationHandler.hideNotification(mContext, brandId);
            }
            mNotifiedBrands.clear();
        }
    }
}
