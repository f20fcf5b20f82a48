/*
 * Asks the server to open a new conversation for a target and brand that so far exists locally
 * under a temporary id. The payload carries the app id, TTR type, brand and skill. On a normal
 * response the stored conversation is moved to the server id, marked OPEN and set to sequence 0.
 * Then, in a background callback, its messages are re-keyed, the temporary entry is deleted, and
 * each pending send request is sent with the server id and registered for timeout. A lost socket,
 * while the conversation still holds the temporary id, or a string response with code 400 or more
 * closes the conversation and marks its messages as ERROR.
 */
package com.evdedex.messaging.network.socket.requests;

import android.text.TextUtils;

import com.evdedex.api.ReqBody;
import com.evdedex.api.ams.cm.ConsumerRequestConversation;
import com.evdedex.api.ams.cm.types.ConversationState;
import com.evdedex.api.ams.cm.types.RequestConversation;
import com.evdedex.api.ams.types.TTRType;
import com.evdedex.api.sdk.LPConversationData;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.model.ConversationData;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.network.MessageTimeoutQueue;
import com.evdedex.messaging.network.socket.BaseAMSSocketRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class NewConversationRequest extends BaseAMSSocketRequest<RequestConversation.Response, NewConversationRequest> {
    private static final String TAG = NewConversationRequest.class.getSimpleName();

    private final String mBrandId;
    private final String mTargetId;
    private final Messaging mController;

    private String appId = "";
    /**
     * This is the id the stored conversation carries until the server answers;
     * isConversationWaitingForResponse and failConversationAndMessages both key on it.
     */
    private String mTempConversationID;
    /**
     * The TTR type defaults to NORMAL, and the app id and skill default to empty strings, when
     * their setters are not called; the TTR type is also copied into the stored conversation on
     * success.
     */
    private TTRType ttrType = TTRType.NORMAL;
    private String skill = "";

    public NewConversationRequest(Messaging controller, String targetId, String brandId, String tempConversationID) {
        super(controller.mAccountsController.getConnectionUrl(brandId));

        mController = controller;
        mBrandId = brandId;
        mTargetId = targetId;
        mTempConversationID = tempConversationID;
    }

    public NewConversationRequest setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public NewConversationRequest setTtrType(TTRType ttrType) {
        this.ttrType = ttrType;
        return this;
    }

    public NewConversationRequest setSkill(String skill) {
        this.skill = skill;
        return this;
    }

    @Override
    protected String getData() {
        // The request body is built from the app id, TTR type, brand and skill only; the target
        // and temporary ids never leave the device.
        return new ConsumerRequestConversation(appId, ttrType, mBrandId, skill).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    @Override
    protected BaseResponseHandler<RequestConversation.Response, NewConversationRequest> getResponseHandler() {
        return new BaseResponseHandler<RequestConversation.Response, NewConversationRequest>() {
            @Override
            public String getAPIResponseType() {
                return ".ams.cm.types.RequestConversation$Response";
            }

            @Override
            protected RequestConversation.Response parse(JSONObject jsonResponse) throws JSONException {
                return new RequestConversation.Response(jsonResponse);
            }

            @Override
            protected boolean handle(RequestConversation.Response response) {
                final ConversationData conversationData = new ConversationData();
                // The conversation is recorded with the request id echoed in the response.
                conversationData.requestId = response.reqId;
                conversationData.conversationId = response.getBody().conversationId;
                conversationData.targetId = mTargetId;
                conversationData.conversationTTRType = ttrType;
                conversationData.state = ConversationState.OPEN;
                conversationData.lastServerSequence = 0; // we should have an empty conversation after creation

                LPMobileLog.i(TAG, "new conversation created. " + conversationData.conversationId);

                // The stored conversation is updated from the temporary id to the server id first,
                // and the rest of the re-keying waits for that update's callback.
                mController.amsConversations.updateCurrentConversationServerID(mTempConversationID, conversationData)
                        .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
                            @Override
                            public void onResult(Conversation conversation) {
                                // Both steps run synchronously inside the callback, so messages
                                // carry the server id and the temporary entry is gone before any
                                // pending message is sent in the loop below.
                                mController.amsMessages.updateMessagesConversationServerID(mTempConversationID, conversationData.conversationId).executeSynchronously();
                                mController.amsConversations.deleteTempConversationServerID(mTempConversationID).executeSynchronously();

                                LPMobileLog.d(TAG, "Finished updating messages with server id");

                                // Each pending request is re-targeted to the server id before it
                                // is sent. It is then added to the timeout queue as a PUBLISH,
                                // keyed by its request id cast to int, the brand, the conversation
                                // id and its event id.
                                for (SendMessageRequest messageRequest : conversation.getPendingData().getPendingMessages()) {
                                    messageRequest.setConversationId(conversationData.conversationId);
                                    SocketManager.getInstance().send(messageRequest);
                                    mController.amsMessages.mMessageTimeoutQueue.add(MessageTimeoutQueue.MessageType.PUBLISH, (int) messageRequest.getRequestId(),
                                            mBrandId, conversationData.conversationId, messageRequest.getEventId());
                                }
                            }
                        })
                        .execute();

                // The conversation-started event is raised here in handle, outside the database
                // callback above, with the close reason cleared to null.
                LPConversationData lpConversationData = new LPConversationData(conversationData.conversationId);
                lpConversationData.setCloseReason(null);

                mController.mEventsProxy.onConversationStarted(lpConversationData);

                return true;
            }

            @Override
            protected void giveUp() {
                // The base give-up runs first. Messages are failed only if the stored conversation
                // still holds the temporary id; once handle has swapped in the server id, a later
                // socket loss changes nothing.
                super.giveUp();
                if (isConversationWaitingForResponse()) {
                    LPMobileLog.i(TAG, getRequestId() + ": Request lost (socket closed) for newConversationRequest, Changing all messages of this conversation to error state");
                    failConversationAndMessages();
                }
            }

            @Override
            public BaseResponseHandler getResponseByExpectedType(String expectedType) {
                // This returns the dedicated handler for a known type, and falls back to this
                // handler otherwise.
                BaseResponseHandler result = getSupportedResponseHandler(expectedType);
                return (result != null) ? result : this;
            }

            @Override
            protected BaseResponseHandler getSupportedResponseHandler(String responseType) {
                // String responses get their own handler. A code of 400 or more, for example 404,
                // fails the conversation and returns true. A code such as 200 returns false and is
                // left unhandled here.
                if (TextUtils.equals(responseType, ".ReqBody$StringResp")) {
                    return new BaseResponseHandler<ReqBody.StringResp, NewConversationRequest>() {
                        @Override
                        protected ReqBody.StringResp parse(JSONObject jsonResponse) throws JSONException {
                            return new ReqBody.StringResp(jsonResponse);
                        }

                        @Override
                        public String getAPIResponseType() {
                            return ".ReqBody$StringResp";
                        }

                        @Override
                        protected boolean handle(ReqBody.StringResp response) {
                            LPMobileLog.i(TAG, "Received String response (" + response.code + ").");

                            boolean bHandled = false;

                            if (response.code >= 400) {
                                bHandled = true;
                                LPMobileLog.w(TAG, "Bad response (" + response.code + ") for newConversationRequest, Changing all messages of this conversation to error state");
                                failConversationAndMessages();
                            }
                            return bHandled;
                        }
                    };
                } else {
                    return super.getSupportedResponseHandler(responseType);
                }
            }
        };
    }

    /**
     * The conversation is closed under its temporary id, stamped with this request's id, brand and
     * target. Then every message of that conversation for the target is set to ERROR.
     */
    private void failConversationAndMessages() {
        ConversationData conversationData = new ConversationData();
        conversationData.requestId = getRequestId();
        conversationData.conversationId = mTempConversationID;
        conversationData.brandId = mBrandId;
        conversationData.targetId = mTargetId;
        mController.amsConversations.updateClosedConversation(conversationData, false).execute();
        mController.amsMessages.updateAllMessagesStateByConversationID(mTargetId, mTempConversationID, MessagingChatMessage.MessageState.ERROR);
    }

    private boolean isConversationWaitingForResponse() {
        // This is true only when the target has a current conversation and that conversation's
        // server id is still the temporary id.
        return (mController.amsConversations.getConversation(mTargetId) != null && mController.amsConversations.getConversation(mTargetId).getConversationServerId().equals(mTempConversationID));
    }
}
