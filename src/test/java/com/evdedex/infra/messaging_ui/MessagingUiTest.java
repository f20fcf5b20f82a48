/*
 * Drives the single MessagingUIFactory instance through init, opening and closing the conversation
 * screen, agent avatar taps, shutdown and logout. Each test checks what the factory leaves behind:
 * started intents, host broadcasts, database rows, notifications, the images folder, shared
 * preferences and the initialized flag. Every listener appends to one shared list, mHeard, and the
 * tests compare that whole list. Because of that, the number of callbacks and their order both
 * count. The factory's state carries from call to call, so the init test shuts it down first to
 * begin uninitialized.
 */
package com.evdedex.infra.messaging_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evdedex.api.EvdeDexIntents;
import com.evdedex.infra.callbacks.InitEvdeDexCallBack;
import com.evdedex.infra.callbacks.LogoutEvdeDexCallBack;
import com.evdedex.infra.messaging_ui.fragment.ConversationFragment;
import com.evdedex.infra.sdkstatemachine.shutdown.ShutDownCompletionListener;
import com.evdedex.infra.utils.FeaturesWrapperUtil;
import com.evdedex.messaging.model.AgentData;
import com.melnorix.mytalktalk.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MessagingUiTest extends SdkTestBase {
    /**
     * Every test works on this one object from getInstance. Its initialized flag and configuration
     * persist between calls, which is why the init test resets it with shutDown.
     */
    private final MessagingUIFactory mFactory = MessagingUIFactory.getInstance();
    /**
     * It is synchronized so listener callbacks can append while the test thread reads it. A
     * duplicate or unexpected callback changes the list and fails the equality checks.
     */
    private final List<Object> mHeard = Collections.synchronizedList(new ArrayList<>());

    /**
     * Joins first name, last name, avatar URL, employee id and nickname with '|', in that order. A
     * null field prints as "null", so an AgentData with nothing set gives
     * "null|null|null|null|null".
     */
    private static String details(AgentData agent) {
        return agent.mFirstName + "|" + agent.mLastName + "|" + agent.mAvatarURL + "|" + agent.mEmployeeId + "|" + agent.mNickName;
    }

    /** Init runs the InitProcess, then the callback hears success and the SDK is initialized. */
    @Test
    public void initTellsSuccessAfterTheInitProcess() {
        // A null listener is accepted here. This puts the factory back to uninitialized whatever
        // earlier tests left.
        mFactory.shutDown(null);
        assertFalse(mFactory.isInitialized());
        // A one-element array lets the anonymous callback refer to the init data created in the
        // same expression.
        final MessagingUiInitData[] initData = new MessagingUiInitData[1];
        initData[0] = new MessagingUiInitData(BRAND, "app-2", new InitEvdeDexCallBack() {
            @Override
            public void onInitSucceed() {
                // Compares by identity, so true means the UI holds the very object passed to init.
                mHeard.add(mFactory.getMessagingUi().getInitData() == initData[0]);
            }

            @Override
            public void onInitFailed(Exception e) {
                mHeard.add(e);
            }
        });
        // The assertion that follows runs with no wait, so the success callback must already have
        // run when init returns.
        mFactory.init(context, initData[0], new MessagingUiConfiguration(null));
        assertEquals(Collections.singletonList(true), mHeard);
        assertTrue(mFactory.isInitialized());
    }

    /** showConversation opens the brand's screen, and getConversationFragment gives a fragment, with the configuration's features (one not set reads false); hideConversation closes the screen. */
    @Test
    public void showConversationOpensTheScreenAndHideConversationClosesIt() {
        // SHOW_FEEDBACK is set to false explicitly and the configuration is installed before any
        // screen opens.
        HashMap<String, Boolean> features = new HashMap<>();
        features.put(MessagingUiConfiguration.SHOW_FEEDBACK, false);
        mFactory.setConfiguration(new MessagingUiConfiguration(features));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        mFactory.showConversation(host, BRAND, CONSUMER);
        // The host's next started intent must name ConversationActivity and carry BRAND as
        // brand_id and CONSUMER as auth_key.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(BRAND + "|" + CONSUMER, started.getStringExtra("brand_id") + "|" + started.getStringExtra("auth_key"));
        ActivityController<ConversationActivity> screen = openScreen(started);
        try {
            assertFalse(FeaturesWrapperUtil.getFeature(MessagingUiConfiguration.SHOW_FEEDBACK));
            // Both the unknown key and a key missing from a null-map configuration must read
            // false.
            assertFalse(FeaturesWrapperUtil.getFeature("unknown_feature") || new MessagingUiConfiguration(null).getFeature(MessagingUiConfiguration.SHOW_FEEDBACK));
            new FeaturesWrapperUtil();
            Fragment fragment = mFactory.getConversationFragment(BRAND, CONSUMER);
            assertTrue(fragment instanceof ConversationFragment);
            // commitNow attaches the fragment synchronously, so its lifecycle has run before
            // SHOW_FEEDBACK is read again.
            Robolectric.buildActivity(FragmentActivity.class).create().get().getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
            assertFalse(FeaturesWrapperUtil.getFeature(MessagingUiConfiguration.SHOW_FEEDBACK));
        } finally {
            new FeaturesWrapperUtil();
        }

        // hideConversation starts an intent aimed at the screen. Passing it to newIntent delivers
        // it to the running activity, which must then be finishing.
        mFactory.hideConversation(screen.get());
        screen.newIntent(shadowOf(screen.get()).getNextStartedActivity());
        assertTrue(screen.get().isFinishing());
    }

    /** A tapped avatar tells the host the stored agent's details; an unknown id, empty details; an empty id, nothing. */
    @Test
    public void avatarTapTellsTheHostTheAgentsDetails() throws Exception {
        // By argument position, the nickname is "Dee" and the employee id is "Support lead". The
        // expected string in details therefore ends with "Support lead|Dee".
        server.addAgentProfile(AGENT, "Dana", "Brook", "Dee", "http://localhost/dana.png", "Support lead");
        openConversationWithAgent();
        // The tap is made only after the profile row is in the users table, so the lookup by
        // originatorId can find it.
        waitUntil("the agent's profile", () -> !query("SELECT firstName FROM users WHERE originatorId = ?", AGENT).isEmpty());
        // There are three taps: a known id, an unknown id and an empty id. Exactly two broadcasts
        // are expected, so the empty id must produce none.
        mFactory.onAgentAvatarTapped(AGENT);
        mFactory.onAgentAvatarTapped("agent-unknown");
        mFactory.onAgentAvatarTapped("");
        final String action = EvdeDexIntents.IEvdeDexIntentAction.LP_ON_AGENT_AVATAR_TAPPED_INTENT_ACTION;
        // It waits for at least two broadcasts, drains the database queue, then reads them again.
        // This way a late third broadcast would still be caught by the size check.
        waitUntil("two taps", () -> hostEvents(action).size() >= 2);
        drainDatabase();
        List<Intent> taps = hostEvents(action);
        assertEquals(2, taps.size());
        assertEquals("Dana|Brook|http://localhost/dana.png|Support lead|Dee", details(EvdeDexIntents.getAgentData(taps.get(0))));
        assertEquals("null|null|null|null|null", details(EvdeDexIntents.getAgentData(taps.get(1))));
    }

    /** shutDown fails while the screen is in front; otherwise the socket closes and the SDK is no longer initialized. */
    @Test
    public void shutDownFailsWhileInFrontAndOtherwiseCloses() throws Exception {
        // The screen stays resumed, so it counts as in front for the first shutDown.
        ActivityController<ConversationActivity> screen = openScreen();
        // Exactly one socket must be open, which later gives a clear fall to zero.
        waitUntil("the socket", () -> server.getOpenSocketCount() == 1);
        ShutDownCompletionListener listener = new ShutDownCompletionListener() {
            @Override
            public void shutDownCompleted() {
                mHeard.add("completed");
            }

            @Override
            public void shutDownFailed() {
                mHeard.add("failed");
            }
        };
        // With the screen resumed this call reports "failed" and the factory stays initialized.
        mFactory.shutDown(listener);
        assertTrue(mFactory.isInitialized());
        // Pausing takes the screen out of front, so the second shutDown succeeds.
        screen.pause();
        mFactory.shutDown(listener);
        assertFalse(mFactory.isInitialized());
        // Both results are checked right after the calls with no wait, so the listener is called
        // before shutDown returns. The socket closing is only awaited afterwards.
        assertEquals(Arrays.asList("failed", "completed"), mHeard);
        waitUntil("the socket closed", () -> server.getOpenSocketCount() == 0);
    }

    /** Logout shuts down, removes what the SDK kept and its notifications, and the callback hears success. */
    @Test
    public void logoutRemovesWhatTheSdkKept() throws Exception {
        // The avatar URL and employee id are empty; only the names and nickname matter here.
        server.addAgentProfile(AGENT, "Dana", "Brook", "Dee", "", "");
        String conversationId = openConversationWithAgent();
        // The agent's file carries inline base64 image data. Before logout this should give a
        // files row, an images folder and one notification.
        server.agentSendsFile(conversationId, AGENT, "A photo", "files/photo.png", "PNG", "data:image/png;base64,AAAA");
        waitUntil("the file and the profile", () -> !query("SELECT _id FROM files").isEmpty() && !query("SELECT originatorId FROM users").isEmpty());
        drainDatabase();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        File images = new File(context.getFilesDir(), "images");
        SharedPreferences preferences = context.getSharedPreferences("evdedex_shared_prefs", Context.MODE_PRIVATE);
        // Packing count, folder existence and preference emptiness into one string shows every
        // mismatch at once. Before logout that is 1 notification, a folder that exists and
        // preferences that are not empty.
        assertEquals("1|true|false", shadowOf(manager).getAllNotifications().size() + "|" + images.exists() + "|" + preferences.getAll().isEmpty());

        // The init data's own callback is null; logout reports only through its separate callback.
        mFactory.logout(context, new MessagingUiInitData(BRAND, "test-app", null), new LogoutEvdeDexCallBack() {
            @Override
            public void onLogoutSucceed() {
                mHeard.add(true);
            }

            @Override
            public void onLogoutFailed() {
                mHeard.add(false);
            }
        });
        // It waits because the logout callback is awaited rather than expected before logout
        // returns.
        waitUntil("the logout callback", () -> !mHeard.isEmpty());
        assertEquals(Collections.singletonList(true), mHeard);
        // A single row holding all four counts confirms that conversations, messages, users and
        // files are all emptied.
        assertEquals(Collections.singletonList("0|0|0|0"), query("SELECT (SELECT COUNT(*) FROM conversations), (SELECT COUNT(*) FROM messages),"
                + " (SELECT COUNT(*) FROM users), (SELECT COUNT(*) FROM files)"));
        // After logout there are no notifications, no images folder, empty preferences and an
        // uninitialized factory.
        assertEquals("0|false|true|false", shadowOf(manager).getAllNotifications().size() + "|" + images.exists() + "|" + preferences.getAll().isEmpty()
                + "|" + mFactory.isInitialized());
        waitUntil("the socket closed", () -> server.getOpenSocketCount() == 0);
    }
}
