/*
 * Builds the messaging parts around one app id and wires them to this object, then turns the
 * consumer's actions into stored messages and socket requests. sendMessage and submitForm both
 * store a PENDING message first, under a fresh event id that ties it to its request and its
 * timeout entry, and only then send. A message for a brand with no open conversation is parked in
 * a temporary conversation beside the new-conversation request. Agent changes go out to the host
 * app through the events proxy.
 */
package com.evdedex.messaging;

import android.app.PendingIntent;
import android.content.Context;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.infra.utils.MessageValidator;
import com.evdedex.messaging.controller.AccountsController;
import com.evdedex.messaging.controller.ConnectionsController;
import com.evdedex.messaging.controller.EventsProxy;
import com.evdedex.messaging.model.AgentData;
import com.evdedex.messaging.model.AmsConversations;
import com.evdedex.messaging.model.AmsMessages;
import com.evdedex.messaging.model.AmsUsers;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.model.Form;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.model.MessagingUserProfile;
import com.evdedex.messaging.network.MessageTimeoutQueue;
import com.evdedex.messaging.network.socket.requests.NewConversationRequest;
import com.evdedex.messaging.network.socket.requests.SendFormSubmissionMessageRequest;
import com.evdedex.messaging.network.socket.requests.SendMessageRequest;

import java.util.UUID;

/**
 * The messaging controller: the brands' accounts and connections, the stored conversations,
 * messages and users, and the events to the host app.
 */
public class Messaging {
    private static final String TAG = Messaging.class.getSimpleName();
    /**
     * Prefixes the ids that sendMessage makes up for a conversation that is not yet open.
     */
    private static final String TEMP_CONVERSATION_PREFIX = "TEMP_";

    public final AccountsController mAccountsController;
    public final ConnectionsController mConnectionController;
    public final AmsConversations amsConversations;
    public final AmsMessages amsMessages;
    public final AmsUsers amsUsers;
    public final EventsProxy mEventsProxy;

    private final MessageValidator mMessageValidator;
    private final String mAppId;
    private PendingIntent mImageServicePendingIntent;

    public Messaging(Context context, String appId) {
        mMessageValidator = new MessageValidator(context, false);
        mAppId = appId;
        mEventsProxy = new EventsProxy();
        mAccountsController = new AccountsController(context);
        mConnectionController = new ConnectionsController(this);
        amsUsers = new AmsUsers();
        amsConversations = new AmsConversations(this);
        amsMessages = new AmsMessages(this);
    }

    /**
     * The consumer's originator id for the target.
     */
    public String getOriginatorId(String targetId) {
        // Uses the auth key kept under that id as the originator id; connect stores one through
        // setAuthKey.
        return mAccountsController.getAuthKey(targetId);
    }

    public void connect(String brandId, String authKey) {
        mAccountsController.setAuthKey(brandId, authKey);
        mConnectionController.connect(brandId);
    }

    /**
     * Stores the consumer's message, masked as MessageValidator says, and sends it: at once in the
     * open conversation, else after the server opened a new one for it.
     */
    public void sendMessage(String brandId, String text) {
        MaskedMessage maskedMessage = mMessageValidator.maskMessage(text);
        // One event id ties together the stored message, its masked system note, the request and
        // the timeout entry.
        String eventId = UUID.randomUUID().toString();
        Conversation conversation = amsConversations.getConversation(brandId);
        boolean isOpen = conversation != null && conversation.isConversationOpen();
        // Example: with no conversation, or a closed one, the id becomes "TEMP_" followed by a
        // random UUID.
        String conversationId = isOpen ? conversation.getConversationServerId() : TEMP_CONVERSATION_PREFIX + UUID.randomUUID();

        // The local copy holds the database text and the request below carries the server text;
        // the type records whether masking changed anything.
        MessagingChatMessage message = new MessagingChatMessage(getOriginatorId(brandId), maskedMessage.getDbMessage(), System.currentTimeMillis(),
                conversationId, eventId, maskedMessage.isMasked() ? MessagingChatMessage.MessageType.CONSUMER_MASKED : MessagingChatMessage.MessageType.CONSUMER,
                MessagingChatMessage.MessageState.PENDING, EncryptionVersion.NONE);
        // Stored as PENDING before any request leaves.
        amsMessages.addMessage(brandId, message, true).execute();
        if (maskedMessage.isMasked()) {
            // The system note reuses the event id with "_masked" appended and is RECEIVED at once,
            // since nothing is sent for it.
            MessagingChatMessage systemMessage = new MessagingChatMessage(getOriginatorId(brandId), maskedMessage.getMaskedSystemMessage(), System.currentTimeMillis(),
                    conversationId, eventId + "_masked", MessagingChatMessage.MessageType.SYSTEM_MASKED, MessagingChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE);
            amsMessages.addMessage(brandId, systemMessage, true).execute();
        }

        SendMessageRequest request = new SendMessageRequest(this, eventId, brandId, brandId, conversationId, maskedMessage.getServerMessage());
        // No open conversation: the server must first open one, so the message is parked in a
        // temporary conversation recorded under the new-conversation request's id, and only that
        // request goes out.
        if (!isOpen) {
            NewConversationRequest newConversationRequest = new NewConversationRequest(this, brandId, brandId, conversationId).setAppId(mAppId);
            conversation = amsConversations.createTempConversation(brandId, brandId, conversationId, newConversationRequest.getRequestId());
            conversation.getPendingData().addPendingMessage(request);
            SocketManager.getInstance().send(newConversationRequest);
        } else if (amsConversations.isTempConversation(conversation)) {
            conversation.getPendingData().addPendingMessage(request);
        } else {
            // The timeout entry goes in before the send; the long request id is narrowed to int,
            // which keeps its value up to 2,147,483,647.
            amsMessages.mMessageTimeoutQueue.add(MessageTimeoutQueue.MessageType.PUBLISH, (int) request.getRequestId(), brandId, conversationId, eventId);
            SocketManager.getInstance().send(request);
        }
    }

    /**
     * Stores and sends the consumer's submission of the form of this invitation, then records it on
     * the form and its invitation's message. An invitation that no form holds sends nothing.
     */
    public void submitForm(String invitationId, String submissionId) {
        Form form = amsMessages.mFormsManager.getForm(invitationId);
        if (form == null) {
            return;
        }
        String brandId = form.getBrandId();
        String conversationId = form.getConversationId();
        String eventId = UUID.randomUUID().toString();
        // The submission id is stored as the message text, PENDING like a typed message.
        amsMessages.addMessage(brandId, new MessagingChatMessage(getOriginatorId(brandId), submissionId, System.currentTimeMillis(), conversationId, eventId,
                MessagingChatMessage.MessageType.CONSUMER_FORM, MessagingChatMessage.MessageState.PENDING, EncryptionVersion.NONE), true).execute();
        // Unlike sendMessage, this goes straight out whether the form's conversation is open,
        // closed or temporary.
        SendFormSubmissionMessageRequest request = new SendFormSubmissionMessageRequest(this, eventId, brandId, brandId, conversationId, null, invitationId, submissionId);
        amsMessages.mMessageTimeoutQueue.add(MessageTimeoutQueue.MessageType.PUBLISH, (int) request.getRequestId(), brandId, conversationId, eventId);
        SocketManager.getInstance().send(request);
        amsMessages.mFormsManager.updateForm(invitationId, submissionId);
        // The invitation's own message, found through the form's event id, becomes SUBMITTED.
        updateMessage(invitationId, conversationId, MessagingChatMessage.MessageType.AGENT_FORM, MessagingChatMessage.MessageState.SUBMITTED);
    }

    /**
     * Tells the host app of the assigned agent's details; a null profile tells that the
     * conversation has no agent now.
     */
    public void onAgentDetailsChanged(MessagingUserProfile userProfile, boolean isConversationOpen) {
        // isConversationOpen only reaches the log; the event carries agentData alone.
        LPMobileLog.d(TAG, "onAgentDetailsChanged: conversation open = " + isConversationOpen);
        AgentData agentData = null;
        if (userProfile != null) {
            agentData = new AgentData();
            agentData.mFirstName = userProfile.getFirstName();
            agentData.mLastName = userProfile.getLastName();
            agentData.mAvatarURL = userProfile.getAvatarUrl();
            // The profile's description fills the employee id.
            agentData.mEmployeeId = userProfile.getDescription();
            agentData.mNickName = userProfile.getNickname();
        }
        mEventsProxy.onAgentDetailsChanged(agentData);
    }

    /**
     * Sets the state of the message that carried the form of this invitation.
     */
    public void updateMessage(String invitationId, String conversationId, MessagingChatMessage.MessageType type, MessagingChatMessage.MessageState state) {
        Form form = amsMessages.mFormsManager.getForm(invitationId);
        // Nothing changes when no form holds the invitation or when its conversation differs.
        if (form != null && form.getConversationId().equals(conversationId)) {
            amsMessages.updateMessageState(form.getEventId(), type, state);
        }
    }

    public PendingIntent getImageServicePendingIntent() {
        return mImageServicePendingIntent;
    }

    public void setImageServicePendingIntent(PendingIntent imageServicePendingIntent) {
        mImageServicePendingIntent = imageServicePendingIntent;
    }

    /**
     * Closes the brands' connections.
     */
    public void shutDown() {
        // Only the connections close; no stored conversation or message is touched here.
        mConnectionController.disconnectAll();
    }
}
