package com.evdedex.infra.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evdedex.infra.Infra;
import com.evdedex.infra.log.DefaultAndroidLogger;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.log.logreporter.loggos.Loggos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SDKUncaughtExceptionHandlerTest {
    private final BlockingQueue<String> mCrashLogs = new LinkedBlockingQueue<>();

    @Before
    public void initInfra() {
        Infra.instance.init(RuntimeEnvironment.getApplication());
        LPMobileLog.setLogger(new DefaultAndroidLogger() {
            @Override
            public void e(String tag, String message) {
                if (tag.contains("SDKUncaughtExceptionHandler")) {
                    mCrashLogs.add(tag);
                }
            }
        });
    }

    @After
    public void restoreLogger() {
        LPMobileLog.setLogger(new DefaultAndroidLogger());
    }

    /** A crash on an SDK thread restarts Infra with a new Loggos; another crash within 5 s is only logged. */
    @Test
    public void crashRestartsInfraAndACrashLoopIsOnlyLogged() throws Exception {
        Loggos before = Infra.instance.getLoggos();
        if (crash().contains("LOOP!")) {
            Thread.sleep(5000);
            assertFalse(crash().contains("LOOP!"));
        }
        long end = System.currentTimeMillis() + 5000;
        while (Infra.instance.getLoggos() == null || Infra.instance.getLoggos() == before) {
            if (System.currentTimeMillis() > end) {
                fail("Infra was not restarted");
            }
            Thread.sleep(20);
        }
        Loggos restarted = Infra.instance.getLoggos();
        assertNotSame(before, restarted);

        assertTrue(crash().contains("LOOP!"));
        assertSame(restarted, Infra.instance.getLoggos());
    }

    private String crash() throws InterruptedException {
        ThreadPoolExecutor.executeDelayed(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crash on purpose");
            }
        }, 0);
        return String.valueOf(mCrashLogs.poll(5, TimeUnit.SECONDS));
    }
}
