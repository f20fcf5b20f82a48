/*
 * Tests how consumer messages leave the SDK. Each test checks message and conversation rows
 * through query(), the events the stub server recorded, and host broadcasts. The tests cover four
 * things: the first message creating a conversation, sending into an already open conversation,
 * the paths that turn a message to error status 5, and masking and form submissions. Timeouts are
 * run by advancing the Robolectric main looper by MessageTimeoutQueue.MESSAGE_TIMEOUT_MILLIS
 * instead of sleeping. The masking test shuts down the messaging factory and builds it again with
 * a context whose masking flags are turned on, then uses the new controller.
 */
package com.evdedex.messaging;

import static com.evdedex.api.EvdeDexIntents.IEvdeDexIntentAction.LP_ON_CONVERSATION_STARTED_INTENT_ACTION;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import com.evdedex.api.EvdeDexIntents;
import com.evdedex.infra.R;
import com.evdedex.infra.messaging_ui.MessagingUIFactory;
import com.evdedex.infra.messaging_ui.MessagingUiConfiguration;
import com.evdedex.infra.messaging_ui.MessagingUiInitData;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.network.MessageTimeoutQueue;
import com.evdedex.messaging.network.socket.requests.SendFormSubmissionMessageRequest;
import com.melnorix.mytalktalk.SdkTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class SendMessageTest extends SdkTestBase {
    /**
     * Gives each message's status together with its conversation's state, looked up by message
     * text. For example, "5|1" means status 5 in a conversation with state 1.
     */
    private static final String JOINED = "SELECT m.status, c.state FROM messages m JOIN conversations c ON c.conversationId = m.dialogId WHERE m.text = ?";

    /** A first message waits for the new conversation's id, then goes out and takes its ack. */
    @Test
    public void firstMessageOpensAConversationAndIsAcked() throws Exception {
        connectAndWaitUpdated();
        // The checks inside the block expect both messages at status 0 in a conversation whose id
        // starts with TEMP_, before the server's answers are stored.
        synchronized (server) {
            controller.sendMessage(BRAND, "hello");
            controller.sendMessage(BRAND, "anyone?");
            drainDatabase();
            assertEquals(asList("0|0", "0|0"), query("SELECT m.status, c.state FROM messages m JOIN conversations c ON c.conversationId = m.dialogId WHERE c.conversationId LIKE ?", "TEMP_%"));
            assertEquals(asList(CONSUMER + "|0", CONSUMER + "|0"), query("SELECT originatorId, type FROM messages"));
        }
        // Both messages end at status 1 with server sequences 0 and 1, in the order they were
        // sent.
        waitUntil("acks", () -> query("SELECT status, serverSequence FROM messages ORDER BY serverSequence").equals(asList("1|0", "1|1")));
        // The looper is moved past the message timeout. The statuses are still 1 afterwards, so
        // messages that were already acked do not time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MessageTimeoutQueue.MESSAGE_TIMEOUT_MILLIS));
        String conversationId = server.getConversations(BRAND, CONSUMER).get(0).getString("convId");
        drainDatabase();
        // The temporary conversation has been replaced by the server's id, is open (state 0) and
        // has last_server_sequence 1.
        assertEquals(asList(conversationId + "|0|1"), query("SELECT conversationId, state, last_server_sequence FROM conversations"));
        assertEquals(asList(conversationId + "|1", conversationId + "|1"), query("SELECT dialogId, status FROM messages"));
        assertEquals("hello", server.getEvents(conversationId).get(0).getJSONObject("event").getString("message"));
        assertEquals(conversationId, EvdeDexIntents.getLPConversationData(hostEvents(LP_ON_CONVERSATION_STARTED_INTENT_ACTION).get(0)).getId());
    }

    /** A message in the open conversation goes straight out and takes its ack. */
    @Test
    public void messageInOpenConversationGoesStraightOut() throws Exception {
        String open = server.openConversation(BRAND, CONSUMER);
        server.agentSays(open, AGENT, "hi");
        connectAndWaitUpdated();
        controller.sendMessage(BRAND, "hello");
        waitUntil("ack", () -> query("SELECT dialogId, status, serverSequence FROM messages WHERE text = ?", "hello").equals(singletonList(open + "|1|1")));
        drainDatabase();
        assertEquals(singletonList("1"), query("SELECT last_server_sequence FROM conversations WHERE conversationId = ?", open));
        assertEquals("hello", server.getEvents(open).get(1).getJSONObject("event").getString("message"));
        // Because a conversation was already open, no request for a new conversation may be sent.
        assertNull(server.getLastRequest(".ams.cm.ConsumerRequestConversation"));
    }

    /** A failed or lost new conversation, a message without ack in time and a message lost with its socket turn the messages ERROR. */
    @Test
    public void failedConversationsAndUnackedMessagesTurnError() throws Exception {
        connectAndWaitUpdated();
        server.failNext(".ams.cm.ConsumerRequestConversation", 400);
        controller.sendMessage(BRAND, "refused");
        // A refused request for a conversation leaves the message at status 5 and its conversation
        // at state 1.
        waitUntil("refused", () -> query(JOINED, "refused").equals(singletonList("5|1")));
        server.dropOnNext(".ams.cm.ConsumerRequestConversation");
        controller.sendMessage(BRAND, "lost");
        waitUntil("lost", () -> query(JOINED, "lost").equals(singletonList("5|1")));
        // Neither failed conversation may lead to a published message event.
        assertNull(server.getLastRequest(".ams.ms.PublishEvent"));

        // The stub now holds back acks, so both messages reach the server but stay at status 0
        // until the looper moves past the timeout.
        server.holdAcks(true);
        controller.sendMessage(BRAND, "unacked");
        waitUntil("sent", () -> server.getConversations(BRAND, CONSUMER).size() == 1);
        String conversationId = server.getConversations(BRAND, CONSUMER).get(0).getString("convId");
        waitUntil("sent", () -> server.getEvents(conversationId).size() == 1);
        controller.sendMessage(BRAND, "unacked too");
        waitUntil("sent too", () -> server.getEvents(conversationId).size() == 2);
        drainDatabase();
        String unacked = "SELECT status FROM messages WHERE dialogId = ?";
        assertEquals(asList("0", "0"), query(unacked, conversationId));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MessageTimeoutQueue.MESSAGE_TIMEOUT_MILLIS));
        waitUntil("timed out", () -> query(unacked, conversationId).equals(asList("5", "5")));

        server.dropOnNext(".ams.ms.PublishEvent");
        controller.sendMessage(BRAND, "lost in the open one");
        // A message lost with its socket turns to status 5 while its conversation stays open
        // (state 0).
        waitUntil("lost in the open one", () -> query(JOINED, "lost in the open one").equals(singletonList("5|0")));
    }

    /** Masking sends the masked text, stores the text MessageValidator gives and adds the masked system message. */
    @Test
    public void maskedMessagesAreSentMaskedAndStoredAsTheValidatorSays() throws Exception {
        String open = server.openConversation(BRAND, CONSUMER);
        // The factory is shut down and started again with maskingContext(), so the new controller
        // reads the masking flags turned on. The test's controller field is pointed at it.
        MessagingFactory.getInstance().shutDown(listener -> listener.shutDownCompleted());
        MessagingUIFactory.getInstance().init(maskingContext(), new MessagingUiInitData(BRAND, "test-app", null), new MessagingUiConfiguration(null));
        controller = MessagingFactory.getInstance().getController();
        connectAndWaitUpdated();

        // Each pair holds the text the server received and the type and text of the newest stored
        // row. The card number goes out masked and is stored masked. The id number goes out masked
        // but is stored unmasked.
        assertEquals(asList("card ****************", "1|card ****************"), send(open, "card 1234567812345678", 0));
        assertEquals(asList("id *********", "1|id 123456789"), send(open, "id 123456789", 1));
        // Each masking kind adds its own system message, in the order the two messages were sent.
        assertEquals(asList(context.getString(R.string.lp_system_message_real_time_masked), context.getString(R.string.lp_system_message_client_only_masked)),
                query("SELECT text FROM messages WHERE type = ? ORDER BY _id", String.valueOf(MessagingChatMessage.MessageType.SYSTEM_MASKED.ordinal())));
    }

    /** A form submission publishes the form's ids, takes its ack and marks the form and its invitation submitted, also in a conversation given after it was made; an unknown invitation sends nothing. */
    @Test
    public void formSubmissionIsPublishedAckedAndRecorded() throws Exception {
        String open = server.openConversation(BRAND, CONSUMER);
        connectAndWaitUpdated();
        server.agentSendsFormInvitation(open, AGENT, "invitation-1", "form-1", "Card details");
        waitUntil("the form", () -> controller.amsMessages.mFormsManager.getForm("invitation-1") != null);
        // The unknown invitation goes first. The ack wait then finds only submission-1's row, and
        // the event count of 2 shows that it sent nothing.
        controller.submitForm("invitation-unknown", "submission-0");
        controller.submitForm("invitation-1", "submission-1");
        waitUntil("ack", () -> query("SELECT text, status, serverSequence FROM messages WHERE type = ?", type(MessagingChatMessage.MessageType.CONSUMER_FORM))
                .equals(singletonList("submission-1|1|1")));
        drainDatabase();
        assertEquals(singletonList(String.valueOf(MessagingChatMessage.MessageState.SUBMITTED.ordinal())),
                query("SELECT status FROM messages WHERE type = ?", type(MessagingChatMessage.MessageType.AGENT_FORM)));
        assertEquals("submission-1", controller.amsMessages.mFormsManager.getForm("invitation-1").getSubmissionId());
        assertEquals(2, server.getEvents(open).size());
        JSONObject event = server.getEvents(open).get(1).getJSONObject("event");
        JSONObject message = event.getJSONObject("message");
        assertEquals("forms/secure-submission|invitation-1|submission-1", event.getString("contentType") + "|" + message.getString("invitationId") + "|" + message.getString("submissionId"));

        // The request is built without a conversation and is given one afterwards through
        // setConversationId. A third server event shows that it was still sent there.
        SocketManager.getInstance().send(new SendFormSubmissionMessageRequest(controller, "event-2", BRAND, BRAND, null, null, "invitation-1", "submission-2").setConversationId(open));
        waitUntil("the submission in the given conversation", () -> server.getEvents(open).size() == 3);
    }

    /**
     * Turns a message type into the ordinal text stored in the type column.
     */
    private static String type(MessagingChatMessage.MessageType type) {
        return String.valueOf(type.ordinal());
    }

    /**
     * Sends text, waits until the server has an event at index sequence, and returns that event's
     * message together with the newest stored row whose type ordinal is below 2.
     */
    private List<String> send(String conversationId, String text, int sequence) throws Exception {
        controller.sendMessage(BRAND, text);
        waitUntil("sent", () -> server.getEvents(conversationId).size() > sequence);
        drainDatabase();
        return asList(server.getEvents(conversationId).get(sequence).getJSONObject("event").getString("message"),
                query("SELECT type, text FROM messages WHERE type < 2 ORDER BY _id DESC").get(0));
    }

    /**
     * Wraps the test context so that both masking flags read true. Every other boolean resource
     * falls through to the real resources.
     */
    private Context maskingContext() {
        Resources base = context.getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.enable_real_time_masking || id == R.bool.enable_client_only_masking || super.getBoolean(id);
            }
        };
        return new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
