/*
 * Keeps one timeout Runnable per request id and posts it on a Handler of the main looper. add
 * schedules the timeout, and remove cancels it once the ack arrives. If the timeout fires first,
 * it removes its own entry and asks the controller's amsMessages to mark the event as timed out.
 */
package com.evdedex.messaging.network;

import android.os.Handler;
import android.os.Looper;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.Messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sent messages that wait for their ack, by request id. A message not acked in time turns
 * ERROR.
 */
public class MessageTimeoutQueue {
    private static final String TAG = MessageTimeoutQueue.class.getSimpleName();
    /**
     * One minute in milliseconds: 60 × 1000 = 60000.
     */
    public static final long MESSAGE_TIMEOUT_MILLIS = 60 * 1000;

    public enum MessageType {
        PUBLISH
    }

    private final Messaging mController;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The map is the record of which requests are still waiting; a request whose entry is gone is
     * treated as answered.
     */
    private final Map<Integer, Runnable> mTimeouts = new ConcurrentHashMap<>();

    public MessageTimeoutQueue(Messaging controller) {
        mController = controller;
    }

    public void add(final MessageType type, final int requestId, final String brandId, final String conversationId, final String eventId) {
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // Only the side that removes the entry acts. If remove has already taken it, this
                // timeout does nothing, so an acked message is not marked as timed out.
                if (mTimeouts.remove(requestId) != null) {
                    LPMobileLog.w(TAG, type + " " + eventId + " of " + brandId + "/" + conversationId + " got no ack in time");
                    mController.amsMessages.updateMessageTimedOut(eventId);
                }
            }
        };
        // The entry goes in before the post, so it exists by the time the timeout can run.
        mTimeouts.put(requestId, timeout);
        mHandler.postDelayed(timeout, MESSAGE_TIMEOUT_MILLIS);
    }

    public void remove(int requestId) {
        Runnable timeout = mTimeouts.remove(requestId);
        if (timeout != null) {
            mHandler.removeCallbacks(timeout);
        }
    }
}
