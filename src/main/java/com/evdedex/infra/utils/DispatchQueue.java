/*
 * Runs a dedicated HandlerThread that the constructor starts and that executes posted runnables
 * and messages on its own looper. When the looper is ready, onLooperPrepared builds the handler
 * and releases a one-shot latch. Every public post, remove, cleanup, dispose and thread check
 * waits on that latch first, so callers can use the queue right after construction. Messages are
 * passed to the current HandleMessageCallback through a handler that holds the queue only weakly.
 * When an IdleQueueHandler is supplied, the queue registers as an idle handler and forwards each
 * idle moment until that handler is unregistered.
 */
package com.evdedex.infra.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;

import com.evdedex.infra.IDisposable;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.IdleQueueHandler;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

/**
 * Handler thread that runs posted runnables and messages, optionally notifying an idle handler.
 */
public class DispatchQueue extends HandlerThread implements MessageQueue.IdleHandler, IDisposable {

    private static final String TAG = DispatchQueue.class.getSimpleName();

    private IdleQueueHandler mIdleQueueHandler;

    private volatile Handler mHandler = null;

    private MessageQueue mMessageQueue;

    /**
     * Counted down exactly once, from onLooperPrepared. After that, await returns at once, so the
     * latch only delays callers that arrive before the handler exists.
     */
    private CountDownLatch mSyncLatch = new CountDownLatch(1);

    /**
     * Starts as a null-object callback, so messages handled before a real callback is set go to it
     * instead of to null.
     */
    private HandleMessageCallback mHandleMessageCallback = new HandleMessageCallback.NullHandleMessageCallback();

    public DispatchQueue(String threadName) {
        this(threadName, Process.THREAD_PRIORITY_DEFAULT);
    }

    public DispatchQueue(String threadName, int threadPriority) {
        this(threadName, threadPriority, null);
    }

    public DispatchQueue(String threadName, IdleQueueHandler idleQueue) {
        this(threadName, Process.THREAD_PRIORITY_DEFAULT, idleQueue);
    }

    public DispatchQueue(String threadName, int threadPriority, IdleQueueHandler idleQueue) {
        super(threadName, threadPriority);
        this.mIdleQueueHandler = idleQueue;
        // Starting here means onLooperPrepared runs on the new thread, concurrently with the
        // constructor's caller returning.
        start();
    }

    @Override
    protected void onLooperPrepared() {
        // Registration happens only when an idle handler was given at construction. Otherwise
        // mMessageQueue stays null, which dispose checks.
        if (mIdleQueueHandler != null) {
            mMessageQueue = Looper.myQueue();
            mMessageQueue.addIdleHandler(this);
        }
        mHandler = new DispatchQueueHandler(getLooper(), this);
        mSyncLatch.countDown();
    }

    public void setHandleMessageCallback(final HandleMessageCallback callback) {
        // The swap is posted, so the field is written on the queue thread. Messages already queued
        // ahead of it still reach the previous callback.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                mHandleMessageCallback = callback;
            }
        });
    }

    public void unregisterQueueIdleCallbacks() {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                // Once this runs, queueIdle returns false, and the MessageQueue then drops this
                // idle handler.
                mIdleQueueHandler = null;
            }
        });
    }

    /**
     * post a message to the handler
     *
     * @param msg
     */
    public void sendMessage(Message msg) {
        sendMessage(msg, 0);
    }

    /**
     * post a message to the handler with delay
     *
     * @param msg
     * @param delay
     */
    public void sendMessage(Message msg, int delay) {
        try {
            // Blocks the caller until the handler exists. If the wait is interrupted, the catch
            // logs the error and the message is dropped.
            mSyncLatch.await();
            mHandler.sendMessageDelayed(msg, delay);
        } catch (Exception e) {
            LPMobileLog.e(TAG + getName(), "Handler is not ready");
        }
    }

    /**
     * post a runnable to the handler
     *
     * @param runnable
     */
    public void postRunnable(Runnable runnable) {
        postRunnable(runnable, 0);
    }

    public void postRunnable(Runnable runnable, long delay) {
        try {
            mSyncLatch.await();
            mHandler.postDelayed(runnable, delay);
        } catch (Exception e) {
            LPMobileLog.e(TAG + getName(), "Handler is not ready");
        }
    }

    public void removeRunnable(Runnable runnable) {
        try {
            mSyncLatch.await();
            mHandler.removeCallbacks(runnable);
        } catch (Exception e) {
            LPMobileLog.e(TAG + getName(), "Handler is not ready");
        }
    }

    public boolean removeMessage(int messageWhat){
        try{
            mSyncLatch.await();
            // Returns true only when at least one message with this what code was pending and has
            // now been removed.
            if (mHandler.hasMessages(messageWhat)){
                mHandler.removeMessages(messageWhat);
                return true;
            }
        } catch (Exception e) {
            LPMobileLog.e(TAG + getName(), "Handler is not ready");
        }
        return false;
    }

    public void cleanupQueue() {
        try {
            mSyncLatch.await();
            // A null token matches everything, clearing all pending runnables and messages on this
            // handler.
            mHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            LPMobileLog.e(TAG + getName(), "Handler is not ready");
        }
    }

    @Override
    public boolean queueIdle() {
        // Returning true keeps the registration for later idle moments. Returning false tells the
        // MessageQueue to remove it.
        boolean bRetVal = false;

        if (mIdleQueueHandler != null) {
            mIdleQueueHandler.queueIdle();
            bRetVal = true;
        }

        return bRetVal;
    }

    @Override
    public void dispose() {
        try {
            mSyncLatch.await();
            // The idle handler is removed before the looper quits, so no idle callback fires
            // during shutdown.
            if (mMessageQueue != null) mMessageQueue.removeIdleHandler(this);
            mHandler.getLooper().quit();
            this.quit();
            LPMobileLog.d(TAG, "dispose " + Thread.currentThread().getName());
        } catch (Exception e) {
            LPMobileLog.e(TAG + getName(), "Handler is not ready");
        }
    }

    /**
     * check if the current thread is the dispatch queue thread
     *
     * @return boolean is this the current thread
     */
    public boolean isCurrentThread() {
        boolean result = false;
        try {
            mSyncLatch.await();
            // True only when called from the thread that runs this queue's looper. Callers can use
            // this to run work inline instead of posting it.
            if (mHandler.getLooper().getThread() == Thread.currentThread())
                result = true;
        } catch (Exception e) {
            LPMobileLog.e(TAG + " " + getName(), "Handler latch problem");
        }
        return result;
    }

    /**
     * Private static handler which get WeakReference for fixing memory leaks originated by non-static inner classes of android native classes.
     */
    private static class DispatchQueueHandler extends Handler {
        /**
         * A weak reference lets a pending message avoid keeping the DispatchQueue reachable after
         * its owners release it.
         */
        private final WeakReference<DispatchQueue> dispatchQueue;

        /**
         * An Handler, which keeps weak reference of the holder, which holds the handler.

         * @param looper looper.
         * @param dispatchQueue holder of the handler.
         */
        public DispatchQueueHandler(Looper looper, DispatchQueue dispatchQueue) {
            super(looper);
            this.dispatchQueue = new WeakReference<>(dispatchQueue);
        }


        @Override
        public void handleMessage(Message msg) {
            DispatchQueue dispatchQueue = this.dispatchQueue.get();
            // If the queue has been collected, the message is silently dropped.
            if (dispatchQueue != null) {
                dispatchQueue.mHandleMessageCallback.onHandleMessage(msg);
            }
        }
    }
}
