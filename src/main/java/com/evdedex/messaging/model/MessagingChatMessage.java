/*
 * Extends the base Message with a conversation (dialog) id, a MessageType for the sender and the
 * kind of content, a MessageState, the server sequence, the content type text and the encryption
 * version. The MessageType factories turn a protocol ContentType into the stored type for an agent
 * or a consumer message. The short constructor passes a server sequence of -1 and the plain-text
 * content type to the full one.
 */
package com.evdedex.messaging.model;

import com.evdedex.api.ams.ms.types.ContentType;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.utils.EncryptionVersion;

/**
 * A message of a conversation as it is stored: its conversation, type, state and server sequence.
 */
public class MessagingChatMessage extends Message {

    /**
     * The types are grouped by sender prefix (CONSUMER, AGENT, BRAND, SYSTEM). isAgent treats only
     * the four AGENT values as agent types.
     */
    public enum MessageType {
        CONSUMER,
        CONSUMER_MASKED,
        CONSUMER_URL,
        CONSUMER_URL_MASKED,
        CONSUMER_FORM,
        AGENT,
        AGENT_URL,
        AGENT_IMAGE,
        AGENT_FORM,
        BRAND,
        SYSTEM_RESOLVED,
        SYSTEM_MASKED;

        /**
         * For example, hosted_file gives AGENT_IMAGE, forms_secure_invitation gives AGENT_FORM,
         * and any other content type, plain text included, gives AGENT. AGENT_URL never comes from
         * here. A null contentType makes the switch throw NullPointerException.
         */
        public static MessageType getMessageTypeForAgent(ContentType contentType) {
            switch (contentType) {
                case hosted_file:
                    return AGENT_IMAGE;
                case forms_secure_invitation:
                    return AGENT_FORM;
                default:
                    return AGENT;
            }
        }

        /**
         * Only forms_secure_submission gives CONSUMER_FORM. Every other value, null included,
         * gives CONSUMER, so the masked and URL consumer types never come from here.
         */
        public static MessageType getMessageTypeForConsumer(ContentType contentType) {
            return contentType == ContentType.forms_secure_submission ? CONSUMER_FORM : CONSUMER;
        }

        /**
         * BRAND and the two SYSTEM types give false, like the consumer types.
         */
        public boolean isAgent() {
            return this == AGENT || this == AGENT_URL || this == AGENT_IMAGE || this == AGENT_FORM;
        }
    }

    public enum MessageState {
        PENDING,
        SENT,
        RECEIVED,
        READ,
        SUBMITTED,
        ERROR
    }

    private final String mDialogId;
    private final MessageType mMessageType;
    private MessageState mMessageState;
    /**
     * Both constructors end up assigning this field, so the -1 here only matches the default that
     * the short constructor passes for a message with no server sequence.
     */
    private int mServerSequence = -1;
    private final String mContentType;
    private final EncryptionVersion mEncryptionVersion;

    public MessagingChatMessage(String originatorId, String message, long timeStamp, String dialogId, String eventId, MessageType messageType, MessageState messageState, EncryptionVersion encryptionVersion) {
        // The message is stored with sequence -1 and text_plain's text as its content type.
        this(originatorId, message, timeStamp, dialogId, eventId, messageType, messageState, -1, ContentType.text_plain.getText(), encryptionVersion);
    }

    public MessagingChatMessage(String originatorId, String message, long timeStamp, String dialogId, String eventId, MessageType messageType, MessageState messageState, int serverSequence, String contentType, EncryptionVersion encryptionVersion) {
        super(originatorId, message, timeStamp, eventId);
        mDialogId = dialogId;
        mMessageType = messageType;
        mMessageState = messageState;
        mServerSequence = serverSequence;
        mContentType = contentType;
        mEncryptionVersion = encryptionVersion;
    }

    public String getDialogId() {
        return mDialogId;
    }

    public MessageType getMessageType() {
        return mMessageType;
    }

    public MessageState getMessageState() {
        return mMessageState;
    }

    public int getServerSequence() {
        return mServerSequence;
    }

    /**
     * Lets a sequence replace the -1 default after the message is built.
     */
    public void setServerSequence(int serverSequence) {
        mServerSequence = serverSequence;
    }

    public String getContentType() {
        return mContentType;
    }

    public EncryptionVersion getEncryptionVersion() {
        return mEncryptionVersion;
    }

    @Override
    public String toString() {
        // Leaves out the text and the originator, for example "{AGENT, READ, seq 4, ev-1}".
        return "{" + mMessageType + ", " + mMessageState + ", seq " + mServerSequence + ", " + getEventId() + "}";
    }
}
