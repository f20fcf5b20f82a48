/*
 * Tests how the SDK handles what the stub server pushes while the SDK is online. This covers agent
 * texts, files, forms, typing, and status changes to messages. Each test opens a conversation with
 * an agent, has the stub send events, and then checks message and files rows through query() and
 * bySequence(). It also checks acks the server received, notifications, visible screen rows and
 * broadcasts. row() builds strings in the same "|"-joined form that query() returns, so that
 * expected and stored rows can be compared directly.
 */
package com.evdedex.messaging.network.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.evdedex.api.EvdeDexIntents;
import com.evdedex.api.ams.ms.OnlineEventDistribution;
import com.evdedex.infra.handler.NotificationHandler;
import com.evdedex.infra.database.DBHelper;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.ui.view.adapter.viewholder.MiddleViewHolder;
import com.evdedex.messaging.model.ConversationData;
import com.evdedex.messaging.model.FileMessage;
import com.evdedex.messaging.model.Form;
import com.evdedex.messaging.model.MessagingChatMessage.MessageState;
import com.evdedex.messaging.model.MessagingChatMessage.MessageType;
import com.melnorix.mytalktalk.SdkTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OnlineEventTest extends SdkTestBase {

    /**
     * Joins values with "|" and writes each enum as its ordinal, matching how the tables store
     * types and states. For example, row(MessageType.AGENT, "x") gives the AGENT ordinal followed
     * by "|x".
     */
    private static String row(Object... values) {
        StringBuilder row = new StringBuilder();
        for (Object value : values) {
            row.append(row.length() == 0 ? "" : "|").append(value instanceof Enum ? ((Enum<?>) value).ordinal() : value);
        }
        return row.toString();
    }

    /**
     * Picks one message by conversation and server sequence. The sequence is passed as text
     * because query parameters are strings.
     */
    private static List<String> bySequence(String columns, String conversationId, int sequence) {
        return query("SELECT " + columns + " FROM messages WHERE dialogId = ? AND serverSequence = ?", conversationId, String.valueOf(sequence));
    }

    /** An agent's text is stored as received, acked, notified when not in front, and listed on an open screen. */
    @Test
    public void agentTextIsStoredAckedNotifiedAndShown() throws Exception {
        final String conversationId = openConversationWithAgent();
        // A 5000 ms clock difference is set. The stored timeStamp must then equal the server
        // timestamp plus 5000.
        controller.mConnectionController.setClockDiff(BRAND, 5000);
        final int sequence = server.agentSays(conversationId, AGENT, "Hello there");
        waitUntil("the ack", () -> server.getConsumerStatuses(conversationId, "ACCEPT").contains(sequence));
        drainDatabase();
        long serverTime = server.getEvents(conversationId).get(sequence).getLong("serverTimestamp");
        assertEquals(Collections.singletonList(row(MessageType.AGENT, MessageState.RECEIVED, serverTime + 5000)),
                bySequence("type, status, timeStamp", conversationId, sequence));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(ConversationActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(BRAND, opens.getStringExtra("brand_id"));
        // Showing a notification for another brand must not change the brand id saved in the first
        // notification's intent.
        new NotificationHandler("other-brand", context, ConversationActivity.class).showNotification();
        assertEquals(BRAND, shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("brand_id"));

        // With notifications cleared and the screen in front, the next agent message must be
        // listed on screen and must add no notification.
        manager.cancelAll();
        final Activity screen = openScreen().get();
        final int linkSequence = server.agentSays(conversationId, AGENT, "See http://localhost/help");
        waitUntil("the row", () -> {
            for (MiddleViewHolder row : rows(screen)) {
                if (text(row).equals("See http://localhost/help")) {
                    return true;
                }
            }
            return false;
        });
        // A text that contains a link is stored with the AGENT_URL type instead of AGENT.
        assertEquals(Collections.singletonList(row(MessageType.AGENT_URL)), bySequence("type", conversationId, linkSequence));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /** A change with no result or no TTR, and an event with no type, are taken without failing. */
    @Test
    public void notificationsWithMissingPartsAreTaken() throws Exception {
        String conversationId = openConversationWithAgent();
        // An event with an empty body must be handled without throwing. In the change list, the
        // entry without a result is dropped, which leaves one change, and a missing TTR becomes
        // null.
        new OnlineEventDistributionHandler(controller).handle(new OnlineEventDistribution(new JSONObject(
                "{'body':{'dialogId':'" + conversationId + "','event':{}}}")));
        List<ConversationData> changes = new ExConversationChangeNotificationResponseHandler(controller).parse(new JSONObject(
                "{'body':{'subscriptionId':'s','changes':[{'type':'UPSERT'},{'type':'UPSERT','result':{'convId':'c',"
                        + "'conversationDetails':{'brandId':'" + BRAND + "','state':'OPEN','participants':[]}}}]}}"));
        assertEquals(1, changes.size());
        assertNull(changes.get(0).conversationTTRType);
    }

    /** An agent's file is stored with its files row and its preview saved under the brand's preview folder. */
    @Test
    public void agentFileIsStoredWithItsPreview() throws Exception {
        String conversationId = openConversationWithAgent();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG is encoded into a data URL. The saved preview file can then be compared
        // byte for byte with the original.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String preview = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        int sequence = server.agentSendsFile(conversationId, AGENT, "A photo", "files/photo.png", "PNG", preview);
        waitUntil("the files row", () -> !query("SELECT _id FROM files").isEmpty());

        Cursor cursor = DBHelper.getDatabase().rawQuery("SELECT * FROM files", null);
        cursor.moveToFirst();
        FileMessage file = FileMessage.fromCursor(cursor);
        cursor.close();
        // The files row points back to the message row, and that message row has the AGENT_IMAGE
        // type.
        assertEquals(bySequence("_id, type", conversationId, sequence), Collections.singletonList(row(file.getRelatedMessageRowID(), MessageType.AGENT_IMAGE)));
        assertEquals(FilesTable.LoadStatus.NOT_STARTED, file.getLoadStatus());
        assertEquals("files/photo.png", file.getSwiftPath());
        File saved = new File(file.getPreview());
        // Canonical paths are compared so that different spellings of the same folder still match.
        assertEquals(new File(context.getFilesDir(), "images/" + BRAND + "/preview").getCanonicalPath(), saved.getParentFile().getCanonicalPath());
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(saved.toPath()));
    }

    /** An agent's form invitation is kept by its id, and a later submission marks its message SUBMITTED. */
    @Test
    public void formInvitationIsKeptAndItsSubmissionMarksItSubmitted() throws Exception {
        final String conversationId = openConversationWithAgent();
        final int sequence = server.agentSendsFormInvitation(conversationId, AGENT, "invitation-1", "form-1", "Card details");
        waitUntil("the form", () -> controller.amsMessages.mFormsManager.getForm("invitation-1") != null);
        Form form = controller.amsMessages.mFormsManager.getForm("invitation-1");
        // The form takes its tokenizer URL from the accounts controller for the brand.
        assertEquals(controller.mAccountsController.getTokenizerUrl(BRAND), form.getTokenizerUrl());
        assertEquals(row(conversationId, "form-1", sequence), row(form.getConversationId(), form.getFormId(), form.getServerSequence()));

        // A submission sent from the consumer's other device must mark the invitation message
        // SUBMITTED and set the submission id on the stored form.
        server.consumerSendsFromOtherDevice(conversationId, "forms/secure-submission",
                new JSONObject().put("invitationId", "invitation-1").put("submissionId", "submission-1"));
        waitUntil("the submitted state", () -> bySequence("type, status", conversationId, sequence)
                .equals(Collections.singletonList(row(MessageType.AGENT_FORM, MessageState.SUBMITTED))));
        assertEquals("submission-1", form.getSubmissionId());
    }

    /** Agent typing reaches the SDK's and the host's typing broadcasts; the consumer's own chat state does not. */
    @Test
    public void agentTypingIsBroadcastButNotTheConsumers() throws Exception {
        String conversationId = openConversationWithAgent();
        final List<Boolean> typing = Collections.synchronizedList(new ArrayList<Boolean>());
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                typing.add(intent.getBooleanExtra(OnlineEventDistributionHandler.AGENT_TYPING_ACTION_IS_TYPING_EXTRA, false));
            }
        }, new IntentFilter(OnlineEventDistributionHandler.AGENT_TYPING_ACTION));
        // The consumer's typing is sent first and must be ignored. Only the agent's true then
        // false may reach either broadcast.
        server.agentTyping(conversationId, CONSUMER, true);
        server.agentTyping(conversationId, AGENT, true);
        server.agentTyping(conversationId, AGENT, false);
        String hostAction = EvdeDexIntents.IEvdeDexIntentAction.LP_ON_AGENT_TYPING_INTENT_ACTION;
        // The wait uses ">= 2" so that an extra event would still end the wait and then fail the
        // exact equality checks.
        waitUntil("two typing events", () -> typing.size() >= 2 && hostEvents(hostAction).size() >= 2);
        assertEquals(Arrays.asList(true, false), typing);
        List<Boolean> host = new ArrayList<>();
        for (Intent intent : hostEvents(hostAction)) {
            host.add(EvdeDexIntents.getAgentTypingValue(intent));
        }
        assertEquals(Arrays.asList(true, false), host);
    }

    /** The agent's accept and read statuses change the consumer's message to RECEIVED, then READ. */
    @Test
    public void acceptAndReadStatusesChangeTheConsumersMessage() throws Exception {
        final String conversationId = openConversationWithAgent();
        controller.sendMessage(BRAND, "My order is late");
        // Status SENT at sequence 0 shows that the server acked the message. The agent's ACCEPT
        // then moves it to RECEIVED, and READ moves it to READ.
        waitUntil("the ack", () -> bySequence("text, status", conversationId, 0)
                .equals(Collections.singletonList(row("My order is late", MessageState.SENT))));
        server.agentAccepts(conversationId, AGENT, "ACCEPT", 0);
        waitUntil("received", () -> bySequence("status", conversationId, 0).equals(Collections.singletonList(row(MessageState.RECEIVED))));
        server.agentAccepts(conversationId, AGENT, "READ", 0);
        waitUntil("read", () -> bySequence("status", conversationId, 0).equals(Collections.singletonList(row(MessageState.READ))));
    }

    /** The consumer's message from another device is stored as sent without an ack; an empty text is skipped. */
    @Test
    public void consumersOwnMessageIsStoredAsSentAndEmptyTextIsSkipped() throws Exception {
        final String conversationId = openConversationWithAgent();
        // The empty agent text must store no row. The consumer's own message must get no ack, so
        // "Got it" is the only sequence acked.
        server.agentSays(conversationId, AGENT, "");
        server.consumerSendsFromOtherDevice(conversationId, "text/plain", "Sent from my tablet");
        int sequence = server.agentSays(conversationId, AGENT, "Got it");
        waitUntil("an ack", () -> !server.getConsumerStatuses(conversationId, "ACCEPT").isEmpty());
        drainDatabase();
        assertEquals(Collections.singletonList(sequence), server.getConsumerStatuses(conversationId, "ACCEPT"));
        assertEquals(Arrays.asList(row(CONSUMER, "Sent from my tablet", MessageType.CONSUMER, MessageState.SENT), row(AGENT, "Got it", MessageType.AGENT, MessageState.RECEIVED)),
                query("SELECT originatorId, text, type, status FROM messages ORDER BY serverSequence"));
    }
}
