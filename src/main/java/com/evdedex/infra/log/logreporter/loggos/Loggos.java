package com.evdedex.infra.log.logreporter.loggos;

import android.text.TextUtils;

import com.evdedex.infra.InternetConnectionService;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.log.logreporter.loggos.logsender.HttpLogSender;
import com.evdedex.infra.log.logreporter.loggos.logsender.LogSender;
import com.evdedex.infra.log.logreporter.loggos.logsender.LogSenderCallback;
import com.evdedex.infra.managers.PreferenceManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Loggos class will queue all the message received by android level severity. When we gather a list of messages that needs to be sent to loggos server
 * the list will be handled by {@link com.evdedex.infra.log.logreporter.loggos.logsender.LogSender} method.
 * Loggos will also make sure that the queue is not sent more than once in an hour.
 */
public class Loggos implements LogSenderCallback<Exception> {
    public static final String TAG = Loggos.class.getSimpleName();

    public static final String PREFS_KEY_LOGGOS_TARGETID = "prefs_key_loggos_targetid";
    public static final String PREFS_KEY_LOGGOS_DOMAIN = "prefs_key_loggos_domain";
    private static final String PREFS_KEY_LAST_TIME_ERROR_SENT_PREFS = "prefs_key_last_time_error_sent";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long NUM_OF_MILLISECONDS_BETWEEN_ERRORS = 60 * 60 * 1000; // 1 hour in millis
    private static final int MAX_QUEUE_SIZE = 100;
    private static final String DEFAULT_BRANDID_FOR_PREFS = "default_brand";

    /**
     * Used for synchronize the messages to repository
     */
    private final Object mQueueLock = new Object();

    /**
     * The queue that will holds all the messages
     */
    private LinkedList<LoggosMessage> mMessageQueue;

    /**
     * Time in milliseconds of the last time Loggos sent errors. This is used to make sure Loggos will not send errors more than once in an hour
     */
    private long mLastTimeErrorSent;

    /**
     * The targetId of the log sender
     */
    private String mTargetId;

    /**
     * The domain of the log sender
     */
    private String mDomain;

    /**
     * The implementation of the sender logic for the messages queue
     */
    private LogSender mLogSender;


    /**
     * Restores the domain and targetId saved by an earlier init, so queued errors can be sent
     * before init runs again.
     */
    public Loggos() {
        mLogSender = new HttpLogSender();
        mLogSender.setCallback(this);
        mMessageQueue = new LinkedList<>();
        validateDomainAndBrand();
    }

    //====================
    //   Public methods
    //====================
    public void init(String targetId, String domain) {
        mTargetId = targetId;
        mDomain = domain;

        LPMobileLog.d(TAG, "init: save domain: " + mDomain + ", targetId: " + mTargetId + " to prefs");
        // Save values to preferences
        PreferenceManager.getInstance().setStringValue(PREFS_KEY_LOGGOS_DOMAIN, DEFAULT_BRANDID_FOR_PREFS, mDomain);
        PreferenceManager.getInstance().setStringValue(PREFS_KEY_LOGGOS_TARGETID, DEFAULT_BRANDID_FOR_PREFS, mTargetId);
    }

    /**
     * Will be called when need to shutdown loggos (when the sdk is not in use)
     */
    public void shutdown() {
        // Still subject to the network check and the hourly limit. If either fails, queued
        // messages are neither sent nor persisted.
        sendAllQueue();
    }

    /**
     * Will be called from LPMobileLog to send the log immediately (mainly for error logs)
     * @param logMessage The message to log to loggos
     */
    public void sendMessageImmediately(LoggosMessage logMessage) {
        LPMobileLog.d(TAG, "sendMessageImmediately: Sending message");

        if (logMessage == null) {
            LPMobileLog.d(TAG, "sendMessage: log message is null. Did not send to Loggos");
        } else if (mDomain == null || mTargetId == null || !isNetworkAvailable()) {
            LPMobileLog.d(TAG, "sendMessage: log sender is not initialized yet. Store the message for future sending");
            addMessageToQueue(logMessage);
        } else {
            // A caller-provided accountId is kept; only an empty one falls back to the targetId.
            if (TextUtils.isEmpty(logMessage.getAccountId())) {
                logMessage.setAccountId(mTargetId);
            }

            addMessageToQueue(logMessage);
            sendAllQueue();
        }
    }

    /**
     * Will be called from LPMobileLog to add the message to Loggos queue
     * @param logMessage The message to log to loggos
     */
    public void addMessage(LoggosMessage logMessage) {
        if (logMessage == null) {
            LPMobileLog.d(TAG, "addMessage: log message is null. Did not send to Loggos");
        } else {
            // Before init, mTargetId can be null, and the accountId is then left empty.
            if (TextUtils.isEmpty(logMessage.getAccountId()) && mTargetId != null) {
                logMessage.setAccountId(mTargetId);
            }

            addMessageToQueue(logMessage);
        }
    }


    //==================================
    //   LogSenderCallback implementation
    //==================================
    /**
     * Will be called when message sent to Loggos successfully
     */
    @Override
    public void onSuccess() {
        LPMobileLog.d(TAG, "onSuccess: Messages sent successfully");
    }

    /**
     * Will be called when message send to Loggos failed
     * @param failedMessages The list of messages to put back at the top of the queue
     * @param e              The exception of the fail
     */
    @Override
    public void onError(List<LoggosMessage> failedMessages, Exception e) {
        LPMobileLog.d(TAG, "onError: Error sending messages. Add them back to top of stack (exception: " + e + ")");
        synchronized (mQueueLock) {
            // Add failed messages back to the top of the message queue
            mMessageQueue.addAll(0, failedMessages);
        }
    }



    //====================
    //  Private methods
    //====================
    private void addMessageToQueue(LoggosMessage logMessage) {
        synchronized (mQueueLock) {
            // Remove last message if Queue is too big
            if (mMessageQueue.size() >= MAX_QUEUE_SIZE) {
                mMessageQueue.removeLast();
            }
            mMessageQueue.addFirst(logMessage);
        }
    }

    /**
     * Will send all the messages in the queue
     */
    private void sendAllQueue() {
        // There must be a domain and messages to send, and both checks must pass. Otherwise the
        // queue is left untouched and keeps growing until the next attempt.
        if (mDomain != null && !mMessageQueue.isEmpty() && isNetworkAvailable() && isShouldSendError()) {
            List<LoggosMessage> repositoryCopyList = new ArrayList<>();

            LPMobileLog.d(TAG, "sendAllQueue: Start: " + System.currentTimeMillis());
            synchronized (mQueueLock) {
                LPMobileLog.d(TAG, "sendAllQueue: Copy message list and clear " + mMessageQueue.size() + " messages");
                repositoryCopyList.addAll(mMessageQueue);
                mMessageQueue.clear();

                LPMobileLog.d(TAG, "sendAllQueue: Sending all repository, " + repositoryCopyList.size() + " messages");
                // The copy and clear happen under the lock, so messages added meanwhile stay
                // queued for the next send.
                mLogSender.sendBulk(mDomain, repositoryCopyList);

                // Store time to preferences
                mLastTimeErrorSent = System.currentTimeMillis();
                // The time is recorded whenever a send is attempted. onError does not reset it, so
                // a failed send still starts the one-hour wait.
                PreferenceManager.getInstance().setLongValue(PREFS_KEY_LAST_TIME_ERROR_SENT_PREFS, DEFAULT_BRANDID_FOR_PREFS, mLastTimeErrorSent);
            }

            LPMobileLog.d(TAG, "sendAllQueue: End: " + System.currentTimeMillis());
        } else {
            LPMobileLog.d(TAG, "sendAllQueue: Network is not available or didn't pass enough time for next sending. Didn't send messages");
        }
    }

    private void validateDomainAndBrand() {
        if (mDomain == null) {
            mDomain = PreferenceManager.getInstance().getStringValue(PREFS_KEY_LOGGOS_DOMAIN, DEFAULT_BRANDID_FOR_PREFS, null);
            LPMobileLog.d(TAG, "validateDomainAndBrand: Get domain from preferences: " + mDomain);
        }
        if (mTargetId == null) {
            mTargetId = PreferenceManager.getInstance().getStringValue(PREFS_KEY_LOGGOS_TARGETID, DEFAULT_BRANDID_FOR_PREFS, null);
            LPMobileLog.d(TAG, "validateDomainAndBrand: Get targetId from preferences: " + mTargetId);
        }
    }

    private boolean isNetworkAvailable() {
        return InternetConnectionService.isNetworkAvailable();
    }

    public boolean isShouldSendError() {
        // The time is read from preferences on every call, so the limit is shared by all instances
        // and survives restarts. The default 0 lets the first send through.
        mLastTimeErrorSent = PreferenceManager.getInstance().getLongValue(PREFS_KEY_LAST_TIME_ERROR_SENT_PREFS, DEFAULT_BRANDID_FOR_PREFS, 0L);

        // Strictly greater than: last sent at 1,000,000 gives false at 4,600,000 (difference
        // exactly 3,600,000) and true one millisecond later.
        boolean shouldSend = (System.currentTimeMillis() - mLastTimeErrorSent > NUM_OF_MILLISECONDS_BETWEEN_ERRORS);
        if (!shouldSend) {
            LPMobileLog.d(TAG, "Time from last error is less than " + NUM_OF_MILLISECONDS_BETWEEN_ERRORS + " millis. No need to send to loggos");
        }
        return shouldSend;
    }


    //====================
    //     Getters
    //====================
    public String getTargetId() {
        return mTargetId;
    }

    //====================
    //     Setters
    //====================
    public void setTargetId(String targetId) {
        // Unlike init, this setter does not persist the value.
        mTargetId = targetId;
    }

    public String getDomain() {
        return mDomain;
    }

    /**
     * Unlike init, this setter does not persist the value.
     */
    public void setDomain(String domain) {
        mDomain = domain;
    }


}
