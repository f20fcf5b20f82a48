/*
 * Fetches a conversation's messages newer than a known sequence, optionally bounded by an
 * older-than sequence and a maximum count, and stores them only if the conversations model accepts
 * the new last sequence. Building the payload marks the conversation as updating. The handler
 * reads the last sequence from the body, asks the model to record it together with the gap from
 * the starting sequence, and on acceptance adds the messages and sends read acks. The success,
 * failure, bad-string and give-up paths all clear the mark through onRequestCompleted and report
 * to the optional callback, so the callback must be set before the response arrives.
 */
package com.evdedex.messaging.network.socket.requests;

import android.text.TextUtils;

import com.evdedex.api.ReqBody;
import com.evdedex.api.ams.aam.ContentEventNotification;
import com.evdedex.api.ams.ms.QueryMessages;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback;
import com.evdedex.messaging.network.socket.BaseAMSSocketRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries the messages of one conversation after a known sequence. The conversation is marked as
 * having an update in progress from the moment the payload is built until the response is handled
 * or the request is lost.
 */
public class QueryMessagesRequest extends BaseAMSSocketRequest<QueryMessages.Response, QueryMessagesRequest> {
    private static final String TAG = QueryMessagesRequest.class.getSimpleName();
    private final Messaging mController;
    private final String mBrandId;
    private String mTargetId;
    private String mConversationId;
    /**
     * The default of -1 is sent as-is when no bound is set. handle overwrites this field with the
     * last received sequence, so after a response it holds the new last sequence.
     */
    private int mOlderThanSequenceId = -1;
    /**
     * The query starts one past this value; for example, 10 asks for sequences from 11.
     */
    private int mNewerThanSequenceId;
    /**
     * The default of -1 is sent unchanged when setMaxSize is not called.
     */
    private int mMaxSize = -1;
    private boolean mShouldUpdateUI = true;
    /**
     * This callback is optional; every report checks it for null first.
     */
    private BaseAmsSocketConnectionCallback mConnectionCallback;

    public QueryMessagesRequest(Messaging controller, String brandId, String targetId, String conversationId, int newerThanSequenceId) {
        super(controller.mAccountsController.getConnectionUrl(brandId));
        mController = controller;
        mBrandId = brandId;
        mTargetId = targetId;
        mConversationId = conversationId;
        mNewerThanSequenceId = newerThanSequenceId;
    }

    /**
     * Unlike the other setters this one returns void, so it cannot be chained.
     */
    public void setResponseCallBack(BaseAmsSocketConnectionCallback connectionCallback) {
        mConnectionCallback = connectionCallback;
    }

    public QueryMessagesRequest setOlderThanSequenceId(int olderThanSequenceId) {
        mOlderThanSequenceId = olderThanSequenceId;
        return this;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public QueryMessagesRequest setMaxSize(int maxSize) {
        mMaxSize = maxSize;
        return this;
    }

    public void setShouldUpdateUI(boolean shouldUpdateUI) {
        mShouldUpdateUI = shouldUpdateUI;
    }

    @Override
    protected String getData() {
        // The in-progress mark is added each time the payload is built, not when the socket
        // actually sends it.
        onRequestSent();
        // For example, newerThan 10 with no other setters gives a query for the conversation with
        // max size -1, older-than -1 and newer-than 11.
        return new QueryMessages(mConversationId, mMaxSize, mOlderThanSequenceId, mNewerThanSequenceId + 1).toJsonString(getRequestId());
    }

    private void onRequestSent() {
        mController.amsConversations.addUpdateRequestInProgress(mConversationId);
    }


    private void onRequestCompleted() {
        mController.amsConversations.removeUpdateRequestInProgress(mConversationId);
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    @Override
    protected BaseResponseHandler<QueryMessages.Response, QueryMessagesRequest> getResponseHandler() {
        return new BaseResponseHandler<QueryMessages.Response, QueryMessagesRequest>() {

            @Override
            public BaseResponseHandler getResponseByExpectedType(String expectedType) {
                // This returns the dedicated handler for a known type, and falls back to this
                // handler otherwise.
                BaseResponseHandler result = getSupportedResponseHandler(expectedType);
                return (result != null) ? result : this;
            }

            @Override
            public String getAPIResponseType() {
                return ".ams.ms.QueryMessages$Response";
            }

            @Override
            protected BaseResponseHandler getSupportedResponseHandler(String responseType) {
                if (TextUtils.equals(responseType, ".ReqBody$StringResp")) {
                    return new BaseResponseHandler<ReqBody.StringResp, NewConversationRequest>() {
                        @Override
                        public String getAPIResponseType() {
                            return ".ReqBody$StringResp";
                        }

                        @Override
                        protected ReqBody.StringResp parse(JSONObject jsonResponse) throws JSONException {
                            return new ReqBody.StringResp(jsonResponse);
                        }

                        @Override
                        protected boolean handle(ReqBody.StringResp response) {
                            LPMobileLog.d(TAG, "Received String response (" + response.code + ").");

                            boolean bHandled = false;

                            // Codes above 201 clear the in-progress mark and are reported to the
                            // callback as an error. A code of 200 or 201 returns false and is not
                            // handled here.
                            if (response.code > 201) {
                                LPMobileLog.w(TAG, "Received bad query response (" + response.code + ").");
                                onRequestCompleted();
                                if (mConnectionCallback != null) {
                                    mConnectionCallback.onTaskError(SocketTaskType.QUERY_MESSAGES, new Exception("response = " + response));
                                }
                                bHandled = true;
                            }
                            return bHandled;
                        }
                    };
                } else {
                    return super.getSupportedResponseHandler(responseType);
                }
            }

            @Override
            protected void giveUp() {
                // A lost socket clears the in-progress mark and is reported to the callback as a
                // "CloseSocket" error.
                super.giveUp();
                // The mark is cleared after the base give-up, so the conversation does not stay
                // flagged as updating after the socket closes.
                onRequestCompleted();
                LPMobileLog.i(TAG, getRequestId() + ": Request lost (socket closed) for query request.");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onTaskError(SocketTaskType.QUERY_MESSAGES, new Exception("CloseSocket"));
                }
            }

            @Override
            protected QueryMessages.Response parse(JSONObject jsonResponse) throws JSONException {
                return new QueryMessages.Response(jsonResponse);
            }

            @Override
            protected boolean handle(final QueryMessages.Response response) {
                LPMobileLog.d(TAG, "Received query messages response");

                // The originator id and clock difference are read once here, so the background
                // callbacks below use these values.
                final String originatorId = mController.getOriginatorId(mTargetId);
                final long clockDiff = mController.mConnectionController.getClockDiff(mBrandId);

                // An empty body counts as success: nothing is stored and the last sequence is left
                // unchanged.
                if (response.getBody().length == 0) {
                    LPMobileLog.d(TAG, "No messages in query response.");
                    onHandleResponseCompletedSuccessfully();
                } else {
                    // The last element's sequence becomes the new last sequence; a null last
                    // element leaves the field at its previous value.
                    ContentEventNotification lastReceivedEvent = response.getBody()[response.getBody().length - 1];
                    if (lastReceivedEvent != null) {
                        mOlderThanSequenceId = lastReceivedEvent.sequence;
                    }
                    LPMobileLog.d(TAG, getRequestId() + " Last sequence event received in query messages response - " + mOlderThanSequenceId);

                    // The third argument is the gap, so a last sequence of 15 after newerThan 10
                    // passes 15 and 5.
                    DataBaseCommand<Boolean> dataBaseCommand = mController.amsConversations.updateLastServerSequenceByConvId(mConversationId, mOlderThanSequenceId, mOlderThanSequenceId - mNewerThanSequenceId, mShouldUpdateUI);

                    // A null command is treated the same as a rejected sequence: the results are
                    // ignored and failure is reported.
                    if (dataBaseCommand == null) {
                        LPMobileLog.d(TAG, "Got unexpected QueryMessages!! query results last sequence = " + mOlderThanSequenceId + ". ignoring query results!");
                        onHandleResponseCompletedFailed();
                    } else {
                        dataBaseCommand.setPostQueryOnBackground(
                                new DataBaseCommand.QueryCallback<Boolean>() {
                                    @Override
                                    public void onResult(Boolean isEventExpected) {
                                        // Only an accepted sequence stores the messages. Success
                                        // is reported after the insert's callback runs, not when
                                        // it is queued.
                                        if (isEventExpected) {
                                            mController.amsMessages.addMultipleMessages(response, originatorId, mBrandId, mTargetId, mConversationId, clockDiff, mShouldUpdateUI)
                                                    .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Void>() {
                                                        @Override
                                                        public void onResult(Void aVoid) {
                                                            onHandleResponseCompletedSuccessfully();
                                                        }
                                                    }).execute();
                                            // Read acks are sent right after the insert is
                                            // started, without waiting for it to finish.
                                            mController.amsMessages.sendReadAckOnMessages(mBrandId, mTargetId, originatorId);

                                        } else {
                                            LPMobileLog.d(TAG, "Got unexpected QueryMessages!! query results last sequence = " + mOlderThanSequenceId + ". ignoring query results!");

                                            onHandleResponseCompletedFailed();
                                        }
                                    }
                                }
                        );

                        dataBaseCommand.execute();
                    }
                }
                // This returns true even when the results are ignored; that outcome reaches the
                // caller only through the callback.
                return true;
            }

        };
    }

    /**
     * This clears the in-progress mark and reports an "unexpected QueryMessages" error.
     */
    private void onHandleResponseCompletedFailed() {
        onRequestCompleted();
        if (mConnectionCallback != null) {
            mConnectionCallback.onTaskError(SocketTaskType.QUERY_MESSAGES, new Exception("unexpected QueryMessages"));
        }
    }

    /**
     * This clears the in-progress mark and reports success.
     */
    private void onHandleResponseCompletedSuccessfully() {
        onRequestCompleted();
        if (mConnectionCallback != null) {
            mConnectionCallback.onTaskSuccess();
        }
    }
}
