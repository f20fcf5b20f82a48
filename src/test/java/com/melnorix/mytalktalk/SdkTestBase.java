/*
 * Shared Robolectric fixture for the app's SDK tests. Before each test it starts a
 * MessagingServerStub on the port of the evdedex_messaging_domain setting, records every SDK
 * broadcast into hostEvents, initialises the messaging UI for BRAND and keeps the Messaging
 * controller. After each test it takes all of this down again. Subclasses drive the SDK through
 * helpers that connect and wait, open conversation screens, read their list rows, query the SDK
 * database and filter the recorded broadcasts. waitUntil and drainDatabase both idle the main
 * looper, so work posted to it runs before the caller checks anything.
 */
package com.melnorix.mytalktalk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evdedex.api.EvdeDexIntents;
import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.callbacks.InitEvdeDexCallBack;
import com.evdedex.infra.database.DBHelper;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.messaging_ui.MessagingUIFactory;
import com.evdedex.infra.messaging_ui.MessagingUiConfiguration;
import com.evdedex.infra.messaging_ui.MessagingUiInitData;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.ui.view.adapter.viewholder.MiddleViewHolder;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.MessagingFactory;
import com.melnorix.mytalktalk.stubs.MessagingServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK as the app joins it, against the stand-in messaging server on the settings' port,
 * and records what the host app hears.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String BRAND = "mytalktalk";
    /**
     * Serves as the consumer id passed to connect and as the auth_key extra of openScreen, and
     * openConversationWithAgent opens server conversations for this id too.
     */
    protected static final String CONSUMER = "consumer-1";
    protected static final String AGENT = "agent-7";

    protected Context context;
    protected MessagingServerStub server;
    protected Messaging controller;
    /**
     * Synchronized because the receiver adds to it while tests read it; iterating a synchronized
     * list still needs its lock, which hostEvents(String) takes.
     */
    protected final List<Intent> hostEvents = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Holds every screen from openScreen, so that teardown can pause, stop and destroy each one.
     */
    private final List<ActivityController<ConversationActivity>> mScreens = new ArrayList<>();

    private final BroadcastReceiver mHostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps each intent in arrival order, whatever its action; filtering is left to
            // hostEvents(String).
            hostEvents.add(intent);
        }
    };

    @Before
    public void startServerAndSdk() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The stub listens on the port of the evdedex_messaging_domain setting; start blocks until
        // it listens, or throws IllegalStateException after 10 s.
        server = new MessagingServerStub(port(R.string.evdedex_messaging_domain));
        server.start();
        // Registered before init, so events broadcast during init are recorded too.
        LocalBroadcastManager.getInstance(context).registerReceiver(mHostReceiver, EvdeDexIntents.getIntentFilterForAllEvents());
        MessagingUIFactory.getInstance().init(context, new MessagingUiInitData(BRAND, "test-app", new InitEvdeDexCallBack() {
            @Override
            public void onInitSucceed() {
            }

            @Override
            public void onInitFailed(Exception e) {
                // A failed init is turned into an AssertionError thrown from the callback.
                throw new AssertionError(e);
            }
        }), new MessagingUiConfiguration(null));
        controller = MessagingFactory.getInstance().getController();
    }

    @After
    public void stopSdkAndServer() throws Exception {
        // Screens go first, while the SDK and the server are still up; each is paused, stopped and
        // destroyed in lifecycle order.
        for (ActivityController<ConversationActivity> screen : mScreens) {
            screen.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mHostReceiver);
        ForegroundService.getInstance().unregister(BRAND);
        SocketManager.getInstance().closeAll();
        // Lets database commands that are already queued run before the SDK is shut down.
        drainDatabase();
        // This shutdown process reports completion at once, so shutDown waits on no further
        // teardown step.
        MessagingFactory.getInstance().shutDown(new com.evdedex.infra.statemachine.ShutDownProcess() {
            @Override
            public void shutDown(com.evdedex.infra.sdkstatemachine.shutdown.ShutDownCompletionListener listener) {
                listener.shutDownCompleted();
            }
        });
        // The server goes last, after SocketManager has closed the SDK's sockets.
        server.stop();
    }

    /**
     * Connects the brand and waits until its first notification is fully taken.
     */
    protected void connectAndWaitUpdated() throws Exception {
        controller.connect(BRAND, CONSUMER);
        // Polls with the main looper idled on each round, and fails after 10 s if the connection
        // of BRAND never reports updated.
        waitUntil("connection updated", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.mConnectionController.getConnection(BRAND).isUpdated();
            }
        });
        // Then lets the database writes queued in the meantime finish, so tests can query straight
        // away.
        drainDatabase();
    }

    /**
     * Opens a conversation of the consumer on the server with AGENT assigned, and connects.
     */
    protected String openConversationWithAgent() throws Exception {
        // The conversation is opened and assigned before connecting, so it already has its agent
        // when the SDK subscribes; the stub's subscribe pushes the consumer's existing
        // conversations.
        String conversationId = server.openConversation(BRAND, CONSUMER);
        server.assignAgent(conversationId, AGENT);
        connectAndWaitUpdated();
        return conversationId;
    }

    protected ActivityController<ConversationActivity> openScreen() {
        // These are the same extras that MainActivityTest expects MainActivity to pass: brand_id
        // and auth_key.
        Intent intent = new Intent(context, ConversationActivity.class).putExtra("brand_id", BRAND).putExtra("auth_key", CONSUMER);
        return openScreen(intent);
    }

    /**
     * Starts a conversation screen; it is closed after the test.
     */
    protected ActivityController<ConversationActivity> openScreen(Intent intent) {
        // setup() takes the activity through create, start and resume before returning.
        ActivityController<ConversationActivity> screen = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        mScreens.add(screen);
        return screen;
    }

    /**
     * The rows of the screen's list, each made and bound by its adapter.
     */
    protected static List<MiddleViewHolder> rows(Activity screen) {
        // Rows are built straight from the adapter instead of from laid-out children, so this
        // needs no measure or layout and also covers rows that would be off screen.
        RecyclerView list = (RecyclerView) screen.findViewById(com.evdedex.infra.messaging_ui.R.id.lpui_conversation_list);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<MiddleViewHolder> adapter = list.getAdapter();
        List<MiddleViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a fresh holder of its own view type and is bound there; an empty
            // adapter gives an empty list.
            MiddleViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            rows.add(row);
        }
        return rows;
    }

    protected static String text(MiddleViewHolder row) {
        // A row layout without lpui_message_text gives null from findViewById, and getText then
        // throws a NullPointerException.
        return ((TextView) row.itemView.findViewById(com.evdedex.infra.R.id.lpui_message_text)).getText().toString();
    }

    /**
     * The port of a host:port setting.
     */
    protected int port(int settingId) {
        // For a setting of localhost:8081, lastIndexOf finds the last colon and the rest, 8081, is
        // parsed; a setting with no colon is parsed whole and must then be a bare number.
        String domain = context.getString(settingId);
        return Integer.parseInt(domain.substring(domain.lastIndexOf(':') + 1));
    }

    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Ten-second deadline. The condition is checked after each idle and before the deadline
        // test, so a condition that turns true on the last round still passes. Exceptions from the
        // condition propagate.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the database queue ran what was queued before, then runs the main looper.
     */
    protected static void drainDatabase() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // A no-op query whose only job is to count down; queued behind earlier commands, it runs
        // once they have run.
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Void>() {
            @Override
            public Void query() {
                latch.countDown();
                return null;
            }
        }).execute();
        // Waits at most 10 s for that marker to run.
        latch.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The rows of a query, each as its columns' strings joined by "|".
     */
    protected static List<String> query(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = DBHelper.getDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Each cell is read as a string and joined with |; a NULL column reads as
                    // null, so a row of 7 and NULL becomes 7|null.
                    row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            // Closed in finally, so a failing getString still releases the cursor.
            cursor.close();
        }
        return rows;
    }

    protected List<Intent> hostEvents(String action) {
        List<Intent> events = new ArrayList<>();
        // Copies the matches under the list's lock while the receiver may still add. A null action
        // throws as soon as there is an event to compare.
        synchronized (hostEvents) {
            for (Intent intent : hostEvents) {
                if (action.equals(intent.getAction())) {
                    events.add(intent);
                }
            }
        }
        return events;
    }
}
