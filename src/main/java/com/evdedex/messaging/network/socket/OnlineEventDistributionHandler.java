/*
 * Turns each online event pushed over the socket into local conversation state. The JSON is parsed
 * into an OnlineEventDistribution, and the conversation is looked up by its dialog id, first in
 * the in-memory map and then, if needed, through a background database query. The event is then
 * dispatched by type. Accept status events update the delivery state of the listed messages. Chat
 * state events from the other side are turned into agent typing notifications. Content events
 * build a chat message, store it, add file or form records after the insert, and send a delivery
 * status update for messages not sent by the consumer. The last server sequence is recorded before
 * dispatch for every event type except chat state.
 */
package com.evdedex.messaging.network.socket;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.evdedex.api.ams.aam.ContentEventNotification;
import com.evdedex.api.ams.aam.Event;
import com.evdedex.api.ams.ms.OnlineEventDistribution;
import com.evdedex.api.ams.ms.types.ContentType;
import com.evdedex.api.ams.ms.types.FilePublishMessage;
import com.evdedex.api.ams.ms.types.events.BasePublishMessage;
import com.evdedex.api.ams.ms.types.events.FormPublishMessage;
import com.evdedex.api.ams.ms.types.events.FormSubmissionPublishMessage;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.infra.network.socket.BaseSocketRequest;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.commands.DeliveryStatusUpdateCommand;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.model.Form;
import com.evdedex.messaging.model.MessagingChatMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket response handler built around the Messaging controller, which is the single shared entry
 * point to conversations, messages, connection and account data.
 */
public class OnlineEventDistributionHandler extends BaseResponseHandler<OnlineEventDistribution, BaseSocketRequest> {

    private static final String TAG = OnlineEventDistributionHandler.class.getSimpleName();

    /**
     * Set once in the constructor; every lookup and write below goes through this controller, so
     * it must not be null.
     */
    Messaging mController;

    public OnlineEventDistributionHandler(Messaging controller) {
        mController = controller;
    }

    /**
     * Action and extra key of the local broadcast sent on agent typing changes; receivers read the
     * boolean stored under the extra key.
     */
    public static final String AGENT_TYPING_ACTION = "agent_typing";
    public static final String AGENT_TYPING_ACTION_IS_TYPING_EXTRA = "is_typing";

    @Override
    public String getAPIResponseType() {
        return ".ams.ms.OnlineEventDistribution";
    }

    @Override
    protected OnlineEventDistribution parse(JSONObject message) throws JSONException {
        // A JSON failure is caught and logged at debug level rather than thrown, so malformed
        // input makes this method return null instead of an exception.
        OnlineEventDistribution publish = null;
        try {
            publish = new OnlineEventDistribution(message);
        } catch (JSONException e) {
            LPMobileLog.d(TAG, e.getMessage());
        }
        return publish;
    }

    @Override
    protected boolean handle(final OnlineEventDistribution event) {
        final ContentEventNotification notification = event.getBody();
        // The dialog id from the notification serves as the conversation server id for every
        // lookup and update that follows.
        final String conversationDialogID = notification.dialogId;

        // Check if we have the conversation already in map which contains all the history loaded conversations
        Conversation currentConversation = mController.amsConversations.getConversationFromServerIdMap(conversationDialogID);

        // When the conversation is not in memory, handling continues in the database callback on a
        // background thread, after this method has already returned. If the database has no
        // matching conversation either, the event is dropped without a log.
        if (currentConversation == null){
            // If we don't have the conversation loaded to maps then check the DB
            mController.amsConversations.getConversationByServerIDFromDB(conversationDialogID).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
                @Override
                public void onResult(Conversation conversation) {
                    if (conversation != null) {
                        String lastTargetId = conversation.getTargetId();
                        String brandId = conversation.getBrandId();
                        handleResponse(mController, notification, lastTargetId, brandId, conversationDialogID);
                    }
                }
            }).execute();
        } else {
            String lastTargetId = currentConversation.getTargetId();
            String brandId = currentConversation.getBrandId();
            handleResponse(mController, notification, lastTargetId, brandId, conversationDialogID);
        }

        // Reports success whether the event was handled right away, is still waiting on the
        // database query, or was dropped.
        return true;
    }

    public String[] extractLinks(String text) {
        List<String> links = new ArrayList<>();
        String[] words = text.split("\\s+");

        for (int i = 0; i<words.length; i++)
        {
            if(URLUtil.isValidUrl(words[i])) {
                links.add(words[i]);
            }
        }
        return links.toArray(new String[links.size()]);
    }

    private void handleResponse(Messaging controller, ContentEventNotification notification,
                                String lastTargetId, String brandId, String conversationServerId){

        final int messageServerSequence = notification.sequence;
        final String originatorId = notification.originatorId;
        final Event.Types eventType = notification.event.type;

        // A sequence of -1 carries no server position. Chat state events are skipped because they
        // never become stored messages, so they must not move the last known sequence forward.
        if (messageServerSequence != -1 && eventType != null && eventType != Event.Types.ChatStateEvent) {
            controller.amsConversations.updateLastServerSequenceByConvId(conversationServerId, messageServerSequence);
        }

        // The consumer's own originator id for this target; comparing it with originatorId
        // separates the consumer's messages, including ones sent from another device, from agent
        // messages.
        String consumerId = controller.getOriginatorId(lastTargetId);

        // The sequence check above already excludes a null type, so an event without a type
        // changes nothing at all.
        if (eventType == null) {
            return;
        }
        switch (eventType) {
            case AcceptStatusEvent:

                LPMobileLog.i(TAG, String.format("Got status from agent (on messages sent from the consumer). State %s sequenceList length: %s",
                        notification.event.status, Arrays.toString(notification.event.sequenceList)));

                // Applies the single status in the notification to every message whose sequence
                // appears in sequenceList.
                controller.amsMessages.updateMessageReceivedState(lastTargetId,
                        conversationServerId,
                        notification.event.sequenceList,
                        notification.event.status);

                break;
            case ChatStateEvent:
                // Only chat state from someone other than the consumer is reported. Any state
                // other than COMPOSING, including states not listed in this switch, leaves
                // isTyping false, so it is reported as not typing.
                if (!originatorId.equals(consumerId)) {
                    boolean isTyping = false;
                    switch (notification.event.chatState) {
                        case COMPOSING:
                            isTyping = true;
                            break;
                        case ACTIVE:
                            isTyping = false;
                            break;
                    }

                    Bundle agentBundle = new Bundle();
                    agentBundle.putBoolean(AGENT_TYPING_ACTION_IS_TYPING_EXTRA, isTyping);
                    // The typing state is published twice, once as a local broadcast and once
                    // through the events proxy, so listeners on either path receive it.
                    LocalBroadcast.sendBroadcast(AGENT_TYPING_ACTION, agentBundle);
                    controller.mEventsProxy.onAgentTyping(isTyping);
                }
                break;
            case ContentEvent: {
                LPMobileLog.i(TAG, "New ContentEvent. messageServerSequence = " + messageServerSequence);

                // Get the message object of all types (text/file)
                BasePublishMessage publishMessage = null;

                if (notification.event.message != null) {
                    publishMessage = notification.event.message;
                }
                // Only TEXT messages need non-empty text; file and form messages pass this check
                // even when their text is empty.
                if (publishMessage == null || (publishMessage.getType() == BasePublishMessage.PublishMessageType.TEXT && TextUtils.isEmpty(publishMessage.getMessageText()))) {
                    LPMobileLog.w(TAG, "handleResponse: received a text message with no text");
                    break;
                }
                // Per-brand offset that is added to the server timestamp in createMessage to give
                // local time. For example, a server timestamp of 1000 with a diff of 250 is stored
                // as 1250.
                final long clockDiff = controller.mConnectionController.getClockDiff(brandId);

                ContentType contentType = ContentType.fromString(notification.event.contentType);
                MessagingChatMessage.MessageType type;
                MessagingChatMessage.MessageState state;

                // A message from the consumer's own id arrived through the server, so it is stored
                // as SENT; messages from anyone else are stored as RECEIVED.
                if (originatorId.equals(consumerId)) {
                    type = MessagingChatMessage.MessageType.getMessageTypeForConsumer(contentType);
                    state = MessagingChatMessage.MessageState.SENT;
                } else {
                    type = MessagingChatMessage.MessageType.getMessageTypeForAgent(contentType);
                    state = MessagingChatMessage.MessageState.RECEIVED;
                }

                // Find out whether it is a URL message or a regular message (with no URL)
                if (type == MessagingChatMessage.MessageType.CONSUMER || type == MessagingChatMessage.MessageType.CONSUMER_MASKED || type == MessagingChatMessage.MessageType.AGENT){
                    type = checkIfMessageContainsURLandChangeType(type, publishMessage.getMessageText());
                }

                final MessagingChatMessage message = createMessage(notification, conversationServerId, messageServerSequence, originatorId, publishMessage.getMessageText(), clockDiff, type, contentType, state, notification.eventId);

                LPMobileLog.i(TAG, "Received new message. message = " + message);
                // The insert runs asynchronously, so the delivery status update below may be sent
                // before the row exists.
                addMessageToDB(message, lastTargetId, originatorId, conversationServerId, notification, clockDiff, publishMessage);

                //send status update
                if (!originatorId.equals(consumerId)) {
                    // Acknowledges delivery of agent messages at this sequence; the consumer's own
                    // messages are never acknowledged.
                    sendStatusUpdate(lastTargetId, brandId, conversationServerId, messageServerSequence);
                }
                break;
            }
        }
    }

    /**
     * Maps CONSUMER to CONSUMER_URL, CONSUMER_MASKED to CONSUMER_URL_MASKED and AGENT to AGENT_URL
     * when the text holds at least one URL; otherwise returns the type unchanged.
     */
    private MessagingChatMessage.MessageType checkIfMessageContainsURLandChangeType(MessagingChatMessage.MessageType type, final String msg) {
        String[] urls = extractLinks(msg);
        if (urls.length > 0) {
            if (type == MessagingChatMessage.MessageType.CONSUMER) {
                type = MessagingChatMessage.MessageType.CONSUMER_URL;
            }
            else if (type == MessagingChatMessage.MessageType.CONSUMER_MASKED){
                type = MessagingChatMessage.MessageType.CONSUMER_URL_MASKED;
            }
            else if (type == MessagingChatMessage.MessageType.AGENT) {
                type = MessagingChatMessage.MessageType.AGENT_URL;
            }
        }
        return type;
    }

    private MessagingChatMessage createMessage(ContentEventNotification notification, String conversationServerId, int messageServerSequence, final String originatorId, String messageTxt, long clockDiff, final MessagingChatMessage.MessageType messageType, ContentType contentType, final MessagingChatMessage.MessageState messageState, final String eventId) {
        // The stored time is the server timestamp shifted by clockDiff, and the message is always
        // stored with EncryptionVersion.NONE.
        return new MessagingChatMessage(originatorId, messageTxt, notification.serverTimestamp + clockDiff, conversationServerId,
                eventId, messageType, messageState, messageServerSequence, contentType.getText(), EncryptionVersion.NONE);
    }

    private void sendStatusUpdate(String lastTargetId, String brandId, String conversationServerId, int messageServerSequence) {
        // Sends the status through the connection URL of the conversation's brand, identifying the
        // message by conversation server id and sequence.
        new DeliveryStatusUpdateCommand(
                mController.mAccountsController.getConnectionUrl(brandId),
                lastTargetId,
                conversationServerId,
                messageServerSequence).execute();
    }

    private void addMessageToDB(final MessagingChatMessage message, final String lastTargetId, final String originatorId, final String conversationServerId, final ContentEventNotification notification,
                                long clockDiff, final BasePublishMessage basePublishMessage) {

        // The conversation is looked up by target id, not by server id, to decide whether the
        // sender is the assigned agent; this result is used only for the log line.
        final Conversation conversation = mController.amsConversations.getConversation(lastTargetId);
        final boolean isMsgFromAssignedAgent = TextUtils.equals(originatorId, conversation.getAssignedAgentServerId());

        LPMobileLog.i(TAG, "Received new message from " + (isMsgFromAssignedAgent ? "assigned agent" : " someone else / myself in a different device")
                + ", conversation: " + conversationServerId
                + ", event id : " + message.getEventId()
                + ", sequence: " + message.getServerSequence()
                + " time: " + (notification.serverTimestamp + clockDiff));

        // Files and forms depend on the inserted row, so they are added only in this callback,
        // once the database returns the row id.
        mController.amsMessages.addMessage(lastTargetId, message, true).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Long>() {
            @Override
            public void onResult(Long rowId) {
                // if result is -1 "No row was inserted for this event. that could mean we updated the same message twice.
                if (rowId == -1) {
                    // No file or form record is added for -1, which keeps repeated deliveries of
                    // the same event from creating duplicate attachments.
                    LPMobileLog.d(TAG, "onResult: message was updated on DB (and not inserted). No need to add the file to DB");
                } else if (basePublishMessage.getType() == BasePublishMessage.PublishMessageType.FILE) {
                    String tag = "OnlineEvent";
                    // The file record is linked to the new message row through rowId.
                    mController.amsMessages.addFileFromPublishMessageToDB(rowId, tag, (FilePublishMessage) basePublishMessage,
                            lastTargetId, true);
                } else if (basePublishMessage.getType() == BasePublishMessage.PublishMessageType.FORM_INVITATION) {
                    FormPublishMessage formPublishMessage = (FormPublishMessage) basePublishMessage;
                    // Registers the invitation under its invitation id and keeps the server
                    // sequence and event id, so that a later FORM_SUBMISSION can find it. The
                    // brand id for the tokenizer URL is read from the server id map.
                    mController.amsMessages.mFormsManager.addForm(formPublishMessage.getInvitationId(), new Form(conversationServerId, formPublishMessage.getInvitationId(), formPublishMessage.getFormId(), formPublishMessage.getFormTitle(), mController.mAccountsController.getTokenizerUrl(mController.amsConversations.getConversationFromServerIdMap(conversationServerId).getBrandId()), mController.amsConversations.getConversationFromServerIdMap(conversationServerId).getBrandId(), message.getServerSequence(), message.getEventId()));
                } else if (basePublishMessage.getType() == BasePublishMessage.PublishMessageType.FORM_SUBMISSION) {
                    FormSubmissionPublishMessage formSubmissionPublishMessage = (FormSubmissionPublishMessage) basePublishMessage;
                    Form form = mController.amsMessages.mFormsManager.getForm(formSubmissionPublishMessage.getInvitationId());
                    // A submission for an invitation this manager does not know is ignored.
                    // Otherwise the submission id is recorded and the matching AGENT_FORM message
                    // is marked SUBMITTED.
                    if (form != null) {
                        mController.amsMessages.mFormsManager.updateForm(formSubmissionPublishMessage.getInvitationId(), formSubmissionPublishMessage.getmSubmissionId());
                        mController.updateMessage(form.getInvitationId(), form.getConversationId(), MessagingChatMessage.MessageType.AGENT_FORM, MessagingChatMessage.MessageState.SUBMITTED);
                    }
                } else {
                    // Any other message type needs nothing beyond the stored row, so it is only
                    // logged.
                    LPMobileLog.d(TAG, "**************** addMessageToDB ************");
                }
            }
        }).execute();
    }
}
