/*
 * Tests the log reporter against a local LogServerStub that is started before each test. A
 * capturing ILogger records local output as "level tag message" strings. The tests can then
 * compare what was logged on the device with what reached the server as JSON arrays of messages
 * with level, text and accountId. Teardown restores the default logger and debug mode, then stops
 * the server.
 */
package com.evdedex.infra.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.log.logreporter.loggos.Loggos;
import com.evdedex.infra.log.logreporter.loggos.LoggosMessage;
import com.evdedex.infra.managers.PreferenceManager;
import com.melnorix.mytalktalk.R;
import com.melnorix.mytalktalk.SdkTestBase;
import com.melnorix.mytalktalk.stubs.LogServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class LoggosTest extends SdkTestBase {
    private static final String TAG = "LoggosTest";

    /**
     * Synchronized, because the test thread reads this list through waitUntil while logging may
     * happen on the thread that sends.
     */
    private final List<String> mLocal = Collections.synchronizedList(new ArrayList<String>());
    private LogServerStub mLogServer;

    @Before
    public void startLogServer() throws Exception {
        // Each test gets a fresh stub on the port of the evdedex_log_domain resource, so one
        // test's bodies never reach another.
        mLogServer = startedLogServer();
        // The captured lines show that LPMobileLog itself adds the prefix, for example "I Evdedex
        // **LoggosTest** info one".
        LPMobileLog.setLogger(new ILogger() {
            @Override
            public void d(String tag, String message) {
                mLocal.add("D " + tag + " " + message);
            }

            @Override
            public void i(String tag, String message) {
                mLocal.add("I " + tag + " " + message);
            }

            @Override
            public void w(String tag, String message) {
                mLocal.add("W " + tag + " " + message);
            }

            @Override
            public void e(String tag, String message) {
                mLocal.add("E " + tag + " " + message);
            }
        });
    }

    @After
    public void stopLogServer() throws Exception {
        LPMobileLog.setLogger(new DefaultAndroidLogger());
        // Debug mode goes back on, because a test may have switched it off.
        LPMobileLog.setDebugMode(true);
        mLogServer.stop();
    }

    /** Debug mode logs locally; info and warnings queue; an error sends the whole queue as one array for the brand. */
    @Test
    public void errorSendsQueuedMessagesInOneBulk() throws Exception {
        LPMobileLog.i(TAG, "info one");
        // With debug off, the warning skips the local logger but still joins the queue, as the
        // bulk check below shows.
        LPMobileLog.setDebugMode(false);
        LPMobileLog.w(TAG, "warning two");
        LPMobileLog.setDebugMode(true);
        LPMobileLog.e(TAG, "error three");

        assertTrue(mLocal.contains("I Evdedex **LoggosTest** info one"));
        assertTrue(mLocal.contains("E Evdedex **LoggosTest** error three"));
        assertFalse(mLocal.toString().contains("warning two"));
        // Only the error triggers a send. The earlier info and warning travel in the same bulk.
        waitForBulks(mLogServer, 1);
        JSONArray bulk = mLogServer.getBodies().get(0);
        // Every queued message carries its level, with the brand as accountId.
        assertEquals("INFO|" + BRAND, levelAndAccount(bulk, "info one"));
        assertEquals("WARNING|" + BRAND, levelAndAccount(bulk, "warning two"));
        assertEquals("ERROR|" + BRAND, levelAndAccount(bulk, "error three"));
    }

    /** A second error within the hour only queues; a failed send puts its messages back on top of the queue. */
    @Test
    public void hourlyLimitAndFailedSendKeepMessagesQueued() throws Exception {
        LPMobileLog.e(TAG, "first");
        waitForBulks(mLogServer, 1);
        // This second error is logged locally with a notice instead of being sent.
        LPMobileLog.e(TAG, "within the hour");
        assertTrue(mLocal.toString().contains("Time from last error is less than"));

        mLogServer.stop();
        // Clearing preferences lets the next error send at once instead of waiting out the hour.
        PreferenceManager.getInstance().clearAll();
        LPMobileLog.e(TAG, "server down");
        // Waits for Loggos's own debug line from onError, which shows that the send to the stopped
        // server failed.
        waitUntil("the failed send", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mLocal.toString().contains("D Evdedex **Loggos** onError");
            }
        });
        // A new stub, so its list of bodies starts empty.
        mLogServer = startedLogServer();
        PreferenceManager.getInstance().clearAll();
        LPMobileLog.e(TAG, "server back");

        waitForBulks(mLogServer, 1);
        JSONArray bulk = mLogServer.getBodies().get(0);
        // The new error comes first (index 0) and the failed message follows (index 1). The
        // earlier "within the hour" error also arrives in this bulk as ERROR.
        assertEquals("server back", bulk.getJSONObject(0).getString("text"));
        assertEquals("server down", bulk.getJSONObject(1).getString("text"));
        assertEquals("ERROR|" + BRAND, levelAndAccount(bulk, "within the hour"));
    }

    /** A shutdown before a domain is known, or with nothing queued, neither drops the queue nor starts the hourly wait. */
    @Test
    public void shutdownWithNothingToSendKeepsQueueAndLimit() throws Exception {
        // Starts with empty preference state, so no earlier send time applies.
        PreferenceManager.getInstance().clearAll();
        // Never initialised, so it has no domain when it shuts down.
        Loggos early = new Loggos();
        early.addMessage(new LoggosMessage("ERROR", TAG, "before init", TAG));
        early.shutdown();
        // Initialised but with an empty queue when it shuts down.
        Loggos idle = new Loggos();
        idle.init(BRAND, context.getString(R.string.evdedex_log_domain));
        idle.shutdown();

        // If either shutdown had dropped the queue or started the hourly wait, either no bulk
        // would arrive or the bulk would lack "before init".
        early.init(BRAND, context.getString(R.string.evdedex_log_domain));
        early.sendMessageImmediately(new LoggosMessage("ERROR", TAG, "after init", TAG));
        waitForBulks(mLogServer, 1);
        // Index 1: the message sent immediately leads the bulk, and the queued one follows it.
        assertEquals("before init", mLogServer.getBodies().get(0).getJSONObject(1).getString("text"));
    }

    private LogServerStub startedLogServer() throws Exception {
        LogServerStub logServer = new LogServerStub(port(R.string.evdedex_log_domain));
        logServer.start();
        return logServer;
    }

    private static void waitForBulks(final LogServerStub logServer, final int count) throws Exception {
        waitUntil(count + " log bulks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for exactly count bodies, so an extra bulk also keeps the wait from
                // ending.
                return logServer.getBodies().size() == count;
            }
        });
    }

    private static String levelAndAccount(JSONArray bulk, String text) throws Exception {
        for (int i = 0; i < bulk.length(); i++) {
            JSONObject message = bulk.getJSONObject(i);
            if (text.equals(message.getString("text"))) {
                // optString gives an empty string when accountId is missing, so that case reads as
                // "LEVEL|".
                return message.getString("level") + "|" + message.optString("accountId");
            }
        }
        // Null when no message has the text, so the equality assertion fails.
        return null;
    }
}
