package com.evdedex.infra.utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's worker threads. Each carries SDKUncaughtExceptionHandler, and a task that throws is
 * handed to it.
 */
public class ThreadPoolExecutor {
    private static final int POOL_SIZE = 2;
    private static final AtomicInteger sThreadCount = new AtomicInteger();

    private static final ScheduledThreadPoolExecutor sExecutor = new ScheduledThreadPoolExecutor(POOL_SIZE, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "EvdedexThread-" + sThreadCount.incrementAndGet());
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler(SDKUncaughtExceptionHandler.getInstance());
            return thread;
        }
    });

    public static void executeDelayed(final Runnable runnable, long delayMillis) {
        sExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    // The scheduled future would swallow it, so the thread's handler gets it here.
                    Thread thread = Thread.currentThread();
                    thread.getUncaughtExceptionHandler().uncaughtException(thread, t);
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
