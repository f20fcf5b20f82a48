/*
 * Checks DispatchQueue, which runs posted runnables, and messages through a HandleMessageCallback,
 * on its own thread. Each task records a name into a blocking queue. next() waits up to 5 s for
 * the next name, so names are read in the order the tasks ran. The queue is disposed after each
 * test.
 */
package com.evdedex.infra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.os.SystemClock;

import com.evdedex.infra.network.socket.IdleQueueHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DispatchQueueTest {
    private final BlockingQueue<String> mRan = new LinkedBlockingQueue<>();
    private DispatchQueue mQueue;

    @After
    public void disposeQueue() {
        mQueue.dispose();
    }

    /** Runnables and messages run in order, the delayed ones once their delay has passed. */
    @Test
    public void runsRunnablesAndMessagesInOrderAfterTheirDelays() throws Exception {
        mQueue = new DispatchQueue("ordered");
        mQueue.setHandleMessageCallback(new HandleMessageCallback() {
            @Override
            public void onHandleMessage(Message msg) {
                mRan.add("message " + msg.what);
            }
        });
        // Posts are made in reverse of the expected order. Undelayed work runs first, in posting
        // order; then the message due at 500 ms, then the runnable due at 1000 ms.
        mQueue.postRunnable(record("late"), 1000);
        mQueue.sendMessage(Message.obtain(null, 2), 500);
        mQueue.postRunnable(record("first"));
        mQueue.sendMessage(Message.obtain(null, 1));
        assertEquals("first", next());
        assertEquals("message 1", next());
        // Nothing else may run within 100 ms, which shows both delayed items are still pending.
        assertNull(mRan.poll(100, TimeUnit.MILLISECONDS));

        // After about 500 ms the message due at 500 ms is ready; after another 500 ms the runnable
        // due at 1000 ms is ready.
        SystemClock.sleep(500);
        assertEquals("message 2", next());
        SystemClock.sleep(500);
        assertEquals("late", next());
    }

    /** Removed runnables and messages never run, removeMessage tells whether one was pending, and nothing runs after dispose. */
    @Test
    public void removesAndStopsOnDispose() throws Exception {
        mQueue = new DispatchQueue("removing");
        mQueue.setHandleMessageCallback(new HandleMessageCallback() {
            @Override
            public void onHandleMessage(Message msg) {
                mRan.add("message " + msg.what);
            }
        });
        Runnable removed = record("removed");
        mQueue.postRunnable(removed, 100);
        mQueue.sendMessage(Message.obtain(null, 5), 100);
        mQueue.removeRunnable(removed);
        // removeMessage returns true only while a message with that what is pending, so a second
        // call returns false.
        assertTrue(mQueue.removeMessage(5));
        assertFalse(mQueue.removeMessage(5));
        // Sleeping past the 100 ms delay means a runnable or message that was not removed would
        // have run before "kept". Reading "kept" first proves neither ran.
        SystemClock.sleep(100);
        mQueue.postRunnable(record("kept"));
        assertEquals("kept", next());

        mQueue.dispose();
        // join waits up to 5 s for the queue's thread to end after dispose.
        mQueue.join(5000);
        assertFalse(mQueue.isAlive());
        mQueue.postRunnable(record("after dispose"));
        // A post after dispose must record nothing within 100 ms.
        assertNull(mRan.poll(100, TimeUnit.MILLISECONDS));
    }

    /** The idle handler is called each time the queue runs out of work. */
    @Test
    public void callsTheIdleHandlerWhenIdle() throws Exception {
        // Expects "idle" once as soon as the empty queue starts, then again after the posted work
        // has run.
        mQueue = new DispatchQueue("idle", new IdleQueueHandler() {
            @Override
            public void queueIdle() {
                mRan.add("idle");
            }
        });
        assertEquals("idle", next());
        mQueue.postRunnable(record("work"));
        assertEquals("work", next());
        assertEquals("idle", next());
    }

    private Runnable record(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                mRan.add(name);
            }
        };
    }

    private String next() throws InterruptedException {
        // Returns null if nothing is recorded within 5 s, which fails the comparing assertion.
        return mRan.poll(5, TimeUnit.SECONDS);
    }
}
