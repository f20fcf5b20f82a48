/*
 * Publishes a secure form submission as a content event whose body is built from an invitation id
 * and a submission id, not from message text. It reuses the send-message flow, so it can sit among
 * a conversation's pending messages, but it builds its own payload from its own field copies.
 */
package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.ams.ms.PublishEvent;
import com.evdedex.api.ams.ms.types.ContentType;
import com.evdedex.api.ams.ms.types.events.FormSubmissionPublishMessage;
import com.evdedex.api.ams.ms.types.events.PublishMessage;
import com.evdedex.messaging.Messaging;

/**
 * Form submission message request concrete implementation.
 */
public class SendFormSubmissionMessageRequest extends SendMessageRequest {

    private static final String TAG = SendFormSubmissionMessageRequest.class.getSimpleName();

    private PublishEvent.Type mType;
    private ContentType mContentType;
    private String mConversationId;
    private Messaging mController;
    private final String mTargetId;
    private final String mBrandId;
    private final String mEventId;
    private String mInvitationId;
    private String mSubmissionId;

    /**
     * The message is rebuilt from the same two ids in both the constructor and setMessageContent.
     */
    protected PublishMessage mMessage;

    public SendFormSubmissionMessageRequest(Messaging controller, String eventId, String targetId, String brandId,
                                            String conversationId, String msg, String invitationId, String submissionId) {
        // These fields hide the parent's fields of the same names. getData reads only this class's
        // copies; setConversationId sets both.
        super(controller, eventId, targetId, brandId, conversationId);
        mType = PublishEvent.Type.ContentEvent;
        // The content type is fixed to forms_secure_submission for every instance.
        mContentType = ContentType.forms_secure_submission;
        mController = controller;
        mConversationId = conversationId;
        mTargetId = targetId;
        mBrandId = brandId;
        mEventId = eventId;
        mInvitationId = invitationId;
        mSubmissionId = submissionId;
        mMessage = new FormSubmissionPublishMessage(mInvitationId, mSubmissionId);
    }

    /**
     * Keeping this class's copy in sync matters because NewConversationRequest re-targets pending
     * requests through this method before sending. Without it, getData would publish to the old
     * temporary id.
     */
    @Override
    public SendMessageRequest setConversationId(String conversationId) {
        mConversationId = conversationId;
        return super.setConversationId(conversationId);
    }

    @Override
    public void setMessageContent(String msg) {
        // The text argument is ignored; the body depends only on the invitation and submission
        // ids.
        mMessage = new FormSubmissionPublishMessage(mInvitationId, mSubmissionId);
    }

    @Override
    protected String getData() {
        // The payload uses this class's conversation id, message, type, content type and event id,
        // tagged with the request id.
        return new PublishEvent(mConversationId, mMessage, mType, mContentType, mEventId).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }
}
