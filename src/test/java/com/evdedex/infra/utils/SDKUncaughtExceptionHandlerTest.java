/*
 * Checks how a crash thrown on an SDK worker thread is handled, by catching in a queue the tag of
 * every error log whose tag contains "SDKUncaughtExceptionHandler", while a stub log server
 * collects the uploaded log bulks. Setup installs that capturing logger and starts the stub, and
 * teardown puts back a plain logger and stops it. The test throws crashes through
 * ThreadPoolExecutor and reads the tag each one produced, where "LOOP!" in the tag marks a crash
 * that is treated as repeating.
 */
package com.evdedex.infra.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.log.DefaultAndroidLogger;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.managers.PreferenceManager;
import com.melnorix.mytalktalk.R;
import com.melnorix.mytalktalk.SdkTestBase;
import com.melnorix.mytalktalk.stubs.LogServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SDKUncaughtExceptionHandlerTest extends SdkTestBase {
    /**
     * Filled from whichever thread logs the crash and read by crash() with a 5 s timeout, so it
     * must be a thread-safe queue.
     */
    private final BlockingQueue<String> mCrashLogs = new LinkedBlockingQueue<>();
    private LogServerStub mLogServer;

    @Before
    public void startLogServer() throws Exception {
        mLogServer = new LogServerStub(port(R.string.evdedex_log_domain));
        mLogServer.start();
        LPMobileLog.setLogger(new DefaultAndroidLogger() {
            @Override
            public void e(String tag, String message) {
                // Only the tag is kept and the message is dropped, so the assertions judge each
                // crash by the tag text alone.
                if (tag.contains("SDKUncaughtExceptionHandler")) {
                    mCrashLogs.add(tag);
                }
            }
        });
    }

    @After
    public void stopLogServer() throws Exception {
        LPMobileLog.setLogger(new DefaultAndroidLogger());
        mLogServer.stop();
    }

    /**
     * A crash on an SDK thread closes the sockets, and its report, held back by the hourly limit,
     * is sent after the restart; another crash within 5 s is only logged.
     */
    @Test
    public void crashRestartsInfraKeepingItsReportAndACrashLoopIsOnlyLogged() throws Exception {
        connectAndWaitUpdated();
        LPMobileLog.e("Test", "before the crash");
        waitUntil("the first bulk", () -> mLogServer.getBodies().size() == 1);
        // If the first crash already counts as a loop because an earlier crash happened within the
        // window, waiting 5 s lets the window pass, and the retry must then be a plain crash.
        if (crash("an earlier crash").contains("LOOP!")) {
            Thread.sleep(5000);
            assertFalse(crash("an earlier crash").contains("LOOP!"));
        }
        // The second crash is timed to come after the sockets have closed, so it lands inside the
        // 5 s window of the first crash.
        waitUntil("the sockets closed", () -> !controller.mConnectionController.getConnection(BRAND).isConnected());
        assertTrue(crash("a crash in the loop").contains("LOOP!"));

        // After preferences are cleared, a new error must produce a second bulk, and that bulk
        // must carry the first crash's message.
        PreferenceManager.getInstance().clearAll();
        LPMobileLog.e("Test", "after the restart");
        waitUntil("the second bulk", () -> mLogServer.getBodies().size() == 2);
        assertTrue(mLogServer.getBodies().get(1).toString().contains("an earlier crash"));
    }

    private String crash(final String message) throws InterruptedException {
        ThreadPoolExecutor.executeDelayed(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        }, 0);
        // A timeout makes poll return null, and String.valueOf turns it into "null". The contains
        // checks then fail instead of throwing.
        return String.valueOf(mCrashLogs.poll(5, TimeUnit.SECONDS));
    }
}
