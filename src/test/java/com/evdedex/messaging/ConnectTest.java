/*
 * Runs connection scenarios against a stub messaging server and checks the results in three
 * places: the SQLite tables, read through query(), the controller's in-memory connection and
 * conversation state, and the broadcasts sent to the host. Each test sets up the server side
 * first, with profiles, conversations and messages, then connects through connectAndWaitUpdated()
 * or the UI. Because the SDK works on its own threads, each test polls with waitUntil. It also
 * calls drainDatabase() before it reads state that background writes may still be changing.
 */
package com.evdedex.messaging;

import static com.evdedex.api.EvdeDexIntents.IEvdeDexIntentAction.LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION;
import static com.evdedex.api.EvdeDexIntents.IEvdeDexIntentAction.LP_ON_CONNECTION_CHANGED_INTENT_ACTION;
import static com.evdedex.api.EvdeDexIntents.IEvdeDexIntentAction.LP_ON_CONVERSATION_RESOLVED_INTENT_ACTION;
import static com.evdedex.api.EvdeDexIntents.IEvdeDexIntentAction.LP_ON_CONVERSATION_STARTED_INTENT_ACTION;
import static com.evdedex.api.EvdeDexIntents.IEvdeDexIntentAction.LP_ON_ERROR_INTENT_ACTION;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evdedex.api.EvdeDexIntents;
import com.evdedex.api.sdk.LPConversationData;
import com.evdedex.infra.database.DBHelper;
import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.messaging_ui.MessagingUIFactory;
import com.evdedex.messaging.commands.QueryMessagesCommand;
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback;
import com.evdedex.messaging.model.AmsMessages;
import com.evdedex.messaging.model.ConversationUtils;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.melnorix.mytalktalk.SdkTestBase;
import com.melnorix.mytalktalk.stubs.MessagingServerStub;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectTest extends SdkTestBase {
    /**
     * The type column stores enum ordinals, so the resolve type is turned into its ordinal text to
     * match query parameters and results.
     */
    private static final String RESOLVED = String.valueOf(MessagingChatMessage.MessageType.SYSTEM_RESOLVED.ordinal());

    /** Opening the brand's conversation connects it. */
    @Test
    public void openingTheConversationConnectsTheBrand() throws Exception {
        // A one-hour difference is set in advance. The assertion after connecting then shows that
        // connecting computed a new value, which must fall between 0 and 5000 ms.
        controller.mConnectionController.setClockDiff(BRAND, 3600000);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MessagingUIFactory.getInstance().showConversation(host, BRAND, CONSUMER);
        // The activity is built from the intent that showConversation asked the host activity to
        // start, so the conversation opens through the real UI path.
        Robolectric.buildActivity(ConversationActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        waitUntil("connection updated", () -> controller.mConnectionController.getConnection(BRAND).isUpdated());

        assertEquals(1, server.getOpenSocketCount());
        assertEquals(CONSUMER, server.getLastRequest(".ams.aam.SubscribeExConversations").getString("consumerId"));
        long clockDiff = controller.mConnectionController.getClockDiff(BRAND);
        assertTrue("clock diff " + clockDiff, clockDiff >= 0 && clockDiff < 5000);
        // The stub's first subscription id is expected to map back to the brand, which shows that
        // the subscription was recorded against it.
        assertEquals(BRAND, controller.mConnectionController.getBrandIDForSubscription("subscription-1"));
        waitUntil("connection broadcast", () -> !hostEvents(LP_ON_CONNECTION_CHANGED_INTENT_ACTION).isEmpty());
        assertTrue(EvdeDexIntents.getConnectedValue(hostEvents(LP_ON_CONNECTION_CHANGED_INTENT_ACTION).get(0)));
    }

    /** A server that does not answer gives connection-changed false and the OPEN_SOCKET error. */
    @Test
    public void unreachableServerIsReportedToTheHost() throws Exception {
        // With the stub stopped, the connect attempt fails at OPEN_SOCKET. The host must get both
        // the error broadcast and a connection-changed broadcast whose value is false.
        server.stop();
        controller.connect(BRAND, CONSUMER);
        waitUntil("error broadcast", () -> !hostEvents(LP_ON_ERROR_INTENT_ACTION).isEmpty());
        assertEquals(TaskType.OPEN_SOCKET, EvdeDexIntents.getOnErrorTaskType(hostEvents(LP_ON_ERROR_INTENT_ACTION).get(0)));
        assertFalse(EvdeDexIntents.getConnectedValue(hostEvents(LP_ON_CONNECTION_CHANGED_INTENT_ACTION).get(0)));
        assertFalse(controller.mConnectionController.getConnection(BRAND).isConnecting());
        // A fresh stub on the same port replaces the stopped one, so the test ends with a running
        // server.
        server = new MessagingServerStub(port(com.melnorix.mytalktalk.R.string.evdedex_messaging_domain));
        server.start();
    }

    /** The first notification stores the closed and the open conversation with their messages. */
    @Test
    public void firstNotificationStoresConversationsAndTheirMessages() throws Exception {
        server.addAgentProfile(AGENT, "Dana", "Brook", "Dana", "", "Support");
        String closed = server.openConversation(BRAND, CONSUMER);
        server.assignAgent(closed, AGENT);
        server.agentSays(closed, AGENT, "old answer");
        server.closeConversation(closed, "AGENT");
        String open = server.openConversation(BRAND, CONSUMER);
        server.assignAgent(open, AGENT);
        server.consumerSendsFromOtherDevice(open, "text/plain", "question");
        server.agentSays(open, AGENT, "new answer");

        connectAndWaitUpdated();

        assertEquals(open, controller.amsConversations.getConversation(BRAND).getConversationServerId());
        // State 1 is expected for the closed conversation and 0 for the open one. Ordering by id
        // relies on the stub giving the closed conversation the smaller id.
        assertEquals(asList(closed + "|1", open + "|0"), query("SELECT conversationId, state FROM conversations ORDER BY conversationId"));
        // Rows with serverSequence at least 0 came from the server. Here the agent's texts end at
        // status 3 and the consumer's text from another device ends at status 1. The locally added
        // resolve message is left out and checked on its own.
        assertEquals(asList(closed + "|old answer|3", open + "|question|1", open + "|new answer|3"),
                query("SELECT dialogId, text, status FROM messages WHERE serverSequence >= 0 ORDER BY dialogId, serverSequence"));
        List<String> resolve = query("SELECT dialogId, text FROM messages WHERE type = ?", RESOLVED);
        assertEquals(1, resolve.size());
        // The resolve system message names the agent by the nickname "Dana" taken from the stored
        // profile.
        assertTrue(resolve.get(0), resolve.get(0).startsWith(closed + "|This conversation was ended by Dana, "));
        // Only the open conversation's read acknowledgement is waited for. The closed one is
        // expected to list only sequence 0 as READ.
        waitUntil("read acks", () -> server.getConsumerStatuses(open, "READ").equals(singletonList(1)));
        assertEquals(singletonList(0), server.getConsumerStatuses(closed, "READ"));
        // Conversations that were already closed at the first notification do not count as newly
        // resolved for the host.
        assertTrue(hostEvents(LP_ON_CONVERSATION_RESOLVED_INTENT_ACTION).isEmpty());
    }

    /** Later notifications fetch a new agent, close the conversation, also once a send reopened the lost socket, and switch to one opened elsewhere. */
    @Test
    public void laterNotificationsKeepConversationsInStep() throws Exception {
        server.addAgentProfile(AGENT, "Dana", "Brook", "Dana", "", "Support");
        final String first = server.openConversation(BRAND, CONSUMER);
        connectAndWaitUpdated();

        server.assignAgent(first, AGENT);
        waitUntil("agent details", () -> !hostEvents(LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION).isEmpty());
        assertEquals("Dana", EvdeDexIntents.getAgentData(hostEvents(LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION).get(0)).mNickName);
        assertEquals(singletonList(AGENT + "|Dana"), query("SELECT originatorId, nickname FROM users"));

        // With the sockets dropped, the send below is what brings the connection back, and the
        // wait then covers the new subscription.
        server.closeAllSockets();
        waitUntil("disconnected", () -> !controller.mConnectionController.getConnection(BRAND).isConnected());
        controller.sendMessage(BRAND, "still there?");
        waitUntil("subscribed again", () -> controller.mConnectionController.getConnection(BRAND).isUpdated());
        server.closeConversation(first, "AGENT");
        waitUntil("resolve message", () -> query("SELECT * FROM messages WHERE dialogId = ? AND type = ?", first, RESOLVED).size() == 1);
        // The expected close_time is the endTs the server recorded, read back from its
        // conversation details.
        long endTs = server.getConversations(BRAND, CONSUMER).get(0).getJSONObject("conversationDetails").getLong("endTs");
        assertEquals(singletonList("1|0|" + endTs), query("SELECT state, close_reason, close_time FROM conversations WHERE conversationId = ?", first));
        LPConversationData resolved = EvdeDexIntents.getLPConversationData(hostEvents(LP_ON_CONVERSATION_RESOLVED_INTENT_ACTION).get(0));
        assertEquals(first + "|AGENT", resolved.getId() + "|" + resolved.getCloseReason());

        final String second = server.openConversation(BRAND, CONSUMER);
        server.agentSays(second, AGENT, "welcome back");
        waitUntil("its message", () -> query("SELECT text FROM messages WHERE dialogId = ?", second).equals(singletonList("welcome back")));
        // The database is drained before the in-memory current conversation is read, so the switch
        // to the second conversation has been applied.
        drainDatabase();
        assertEquals(second, controller.amsConversations.getConversation(BRAND).getConversationServerId());
        assertEquals(second, EvdeDexIntents.getLPConversationData(hostEvents(LP_ON_CONVERSATION_STARTED_INTENT_ACTION).get(0)).getId());
    }

    /** An agent's profile for a conversation that is not stored is kept and still refreshes the screen. */
    @Test
    public void agentProfileWithoutStoredConversationRefreshesTheScreen() throws Exception {
        server.addAgentProfile(AGENT, "Dana", "Brook", "Dana", "", "Support");
        connectAndWaitUpdated();
        // The receiver adds to this list and the waitUntil condition reads it, so access to it is
        // synchronized.
        final List<Intent> changes = Collections.synchronizedList(new ArrayList<Intent>());
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent);
            }
        }, new IntentFilter(AmsMessages.BROADCAST_AMS_MESSAGES_CHANGED));
        // The request is for an agent whose conversation is not stored. The user row must still be
        // written and a messages-changed broadcast must follow.
        new ConversationUtils(controller).sendUpdateUserRequest(BRAND, BRAND, AGENT, "", true);
        waitUntil("the screen refreshed", () -> !changes.isEmpty());
        assertEquals(singletonList(AGENT + "|Dana"), query("SELECT originatorId, nickname FROM users"));
    }

    /** A query answered with an error or lost with the socket reaches its callback, clears its in-progress mark and stores nothing; a failed query of a later notification still lets the brand be marked updated. */
    @Test
    public void failedQueriesReachTheCallbackAndStoreNothing() throws Exception {
        String open = server.openConversation(BRAND, CONSUMER);
        server.agentSays(open, AGENT, "missed");
        connectAndWaitUpdated();
        // Stored messages are cleared, so the later row counts show only what the test's own
        // queries store.
        DBHelper.getDatabase().delete(DBHelper.MESSAGES_TABLE, null, null);
        List<String> results = Collections.synchronizedList(new ArrayList<String>());

        // The first query gets a 500 error and the second is dropped together with its socket.
        // Neither may store a row, and both must reach onTaskError.
        server.failNext(".ams.ms.QueryMessages", 500);
        queryMessages(open, results);
        server.dropOnNext(".ams.ms.QueryMessages");
        queryMessages(open, results);
        drainDatabase();
        assertEquals(0, query("SELECT * FROM messages").size());
        // The dropped query's error text names CloseSocket, which tells it apart from the 500
        // reply.
        assertTrue(results.toString(), results.get(1).contains("CloseSocket"));
        // Both failures must clear the conversation's update-in-progress counter back to 0, or a
        // later query could be blocked.
        assertEquals(0, controller.amsConversations.getConversationFromServerIdMap(open).getUpdateInProgress());

        queryMessages(open, results);
        // Only the part before the first ":" of each result is compared. For example,
        // "error:CloseSocket..." becomes "error".
        assertEquals(asList("error", "error", "success"), asList(results.get(0).split(":")[0], results.get(1).split(":")[0], results.get(2)));
        drainDatabase();
        assertEquals(singletonList("missed"), query("SELECT text FROM messages"));

        // Resetting the stored sequence and the updated flag makes the close notification below
        // start another query. Because of failNext, that query fails, and the brand must still be
        // marked updated.
        DBHelper.getDatabase().execSQL("UPDATE conversations SET last_server_sequence = ?", new Object[]{-1});
        controller.mConnectionController.getConnection(BRAND).setIsUpdated(false);
        server.failNext(".ams.ms.QueryMessages", 500);
        server.closeConversation(open, "AGENT");
        waitUntil("updated after the failed query", () -> controller.mConnectionController.getConnection(BRAND).isUpdated());
    }

    /**
     * Runs one QueryMessagesCommand and waits for its callback to add exactly one entry, "success"
     * or "error:<message>", to results.
     */
    private void queryMessages(String conversationId, final List<String> results) throws Exception {
        // The expected size is taken before execute. Otherwise a callback that ran right away
        // could already have grown the list.
        final int expected = results.size() + 1;
        QueryMessagesCommand command = new QueryMessagesCommand(controller, BRAND, BRAND, conversationId, -1, 0);
        command.setResponseCallBack(new BaseAmsSocketConnectionCallback() {
            @Override
            public void onTaskSuccess() {
                results.add("success");
            }

            @Override
            public void onTaskError(SocketTaskType type, Throwable reason) {
                results.add("error:" + reason.getMessage());
            }
        });
        command.execute();
        waitUntil("query result", () -> results.size() == expected);
    }
}
