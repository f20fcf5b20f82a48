/*
 * Builds a socket request that publishes one text message to a conversation and reacts to the
 * server's acknowledgement. The connection URL is looked up from the controller's accounts by
 * brand id, while the event, target and brand ids are fixed at construction. getData serializes a
 * PublishEvent stamped with the request id. A reply marks the message acked with the server
 * sequence, advances the conversation's last sequence and drops the request from the message
 * timeout queue. If the request is given up, it leaves that same queue and its message is marked
 * timed out.
 */
package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.ams.ms.PublishEvent;
import com.evdedex.api.ams.ms.types.ContentType;
import com.evdedex.api.ams.ms.types.events.PublishMessage;
import com.evdedex.api.ams.ms.types.events.TextPublishMessage;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.network.socket.BaseAMSSocketRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageRequest extends BaseAMSSocketRequest<PublishEvent.Response, SendMessageRequest> {

    private static final String TAG = SendMessageRequest.class.getSimpleName();

    private String mConversationId;
    /**
     * Left null by the first constructor until setMessageContent wraps text in a
     * TextPublishMessage, and getData reads it as is.
     */
    protected PublishMessage mMessage;
    /**
     * Nothing in this class reassigns it, so every event built here is a ContentEvent.
     */
    private PublishEvent.Type mType = PublishEvent.Type.ContentEvent;
    /**
     * Plain text unless the third constructor or setContentType replaces it.
     */
    private ContentType mContentType = ContentType.text_plain;
    private final String mEventId;
    final private String mTargetId;
    final private String mBrandId;
    private Messaging mController;


    /**
     * This variant sets no message, so callers give the text through setMessageContent before the
     * request data is built.
     */
    public SendMessageRequest(Messaging controller, final String eventId, final String targetId, final String brandId, final String convId) {
        super(controller.mAccountsController.getConnectionUrl(brandId));
        mController = controller;
        mConversationId = convId;
        mTargetId = targetId;
        mBrandId = brandId;
        mEventId = eventId;
    }


    public SendMessageRequest(Messaging controller, final String eventId, final String targetId, final String brandId, final String convId, String msg) {
        super(controller.mAccountsController.getConnectionUrl(brandId));
        mController = controller;
        mConversationId = convId;
        mMessage = new TextPublishMessage(msg);
        mTargetId = targetId;
        mBrandId = brandId;
        mEventId = eventId;
    }

    public SendMessageRequest(Messaging controller, final String eventId, final String targetId, final String brandId, final String convId, String msg, ContentType contentType) {
        super(controller.mAccountsController.getConnectionUrl(brandId));
        mController = controller;
        mConversationId = convId;
        mMessage = new TextPublishMessage(msg);
        mTargetId = targetId;
        mBrandId = brandId;
        mEventId = eventId;
        mContentType = contentType;
    }

    /**
     * Set the message text content
     *
     * @param msg
     */
    public void setMessageContent(String msg) {
        mMessage = new TextPublishMessage(msg);
    }

    /**
     * Set the conversation id for the publish event.
     *
     * @param conversationId
     */
    public SendMessageRequest setConversationId(String conversationId) {
        mConversationId = conversationId;
        return this;
    }

    /**
     * Set the content type for the publish event
     *
     * @param contentType
     */
    public SendMessageRequest setContentType(ContentType contentType) {
        mContentType = contentType;
        return this;
    }

    public String getEventId() {
        return mEventId;
    }


    @Override
    protected String getData() {
        // The same request id that goes into the JSON is later cast to int to find this request's
        // entry in the message timeout queue.
        return new PublishEvent(mConversationId, mMessage, mType, mContentType, mEventId).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    @Override
    protected BaseResponseHandler<PublishEvent.Response, SendMessageRequest> getResponseHandler() {
        return new BaseResponseHandler<PublishEvent.Response, SendMessageRequest>() {
            @Override
            public String getAPIResponseType() {
                // Names the response type this handler declares, and parse turns such a payload
                // into a PublishEvent.Response.
                return ".ams.ms.PublishEvent$Response";
            }

            @Override
            protected PublishEvent.Response parse(JSONObject payloadJsonObject) throws JSONException {
                return new PublishEvent.Response(payloadJsonObject);
            }

            @Override
            protected boolean handle(PublishEvent.Response data) {

                // For example, a reply carrying sequence 42 marks this event acked at 42 for the
                // target and conversation, then records 42 as the conversation's last server
                // sequence.
                int serverSequence = data.getBody().sequence;
                LPMobileLog.i(TAG, "Got send message response eventId = " + mEventId + ", with sequence = " + serverSequence);
                mController.amsMessages.updateOnMessageAck(mTargetId, mConversationId, mEventId, serverSequence);
                mController.amsConversations.updateLastServerSequenceByConvId(mConversationId, serverSequence);

                //clear from queue.
                // no need to send this request if response was received.
                mController.amsMessages.mMessageTimeoutQueue.remove((int) getRequestId());

                return true;
            }

            @Override
            protected void giveUp() {
                // A request lost with its socket leaves the timeout queue and its message turns
                // ERROR.
                super.giveUp();
                LPMobileLog.i(TAG, getRequestId() + ": Request lost (socket closed) for send message request.");
                // Uses the same int-cast request id as the successful path, so either outcome
                // removes the one queue entry for this request.
                mController.amsMessages.mMessageTimeoutQueue.remove((int) getRequestId());
                // Only the event id is passed, so the message is found by its event id alone when
                // it is flagged as timed out.
                mController.amsMessages.updateMessageTimedOut(mEventId);
            }
        };
    }

}
