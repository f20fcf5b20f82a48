/*
 * Asks the messaging server, over the socket, for the messages of one conversation that come after
 * the last sequence stored on the device. The caller can set a BaseAmsSocketConnectionCallback
 * before execute; the request is built with that callback and sent through SocketManager.
 */
package com.evdedex.messaging.commands;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback;
import com.evdedex.messaging.network.socket.requests.QueryMessagesRequest;

/**
 * Fetches the messages of a conversation that are newer than the stored ones.
 */
public class QueryMessagesCommand {
    private static final String TAG = QueryMessagesCommand.class.getSimpleName();

    private final Messaging mController;
    private final String mBrandId;
    private final String mTargetId;
    private final String mConversationId;
    private final int mLastCurrentSequence;
    private final int mLastServerSequence;
    /**
     * May stay null if setResponseCallBack is never called; it is passed to the request as it is.
     */
    private BaseAmsSocketConnectionCallback mResponseCallBack;

    public QueryMessagesCommand(Messaging controller, String brandId, String targetId, String conversationId, int lastCurrentSequence, int lastServerSequence) {
        mController = controller;
        mBrandId = brandId;
        mTargetId = targetId;
        mConversationId = conversationId;
        mLastCurrentSequence = lastCurrentSequence;
        mLastServerSequence = lastServerSequence;
    }

    public void setResponseCallBack(BaseAmsSocketConnectionCallback responseCallBack) {
        mResponseCallBack = responseCallBack;
    }

    public void execute() {
        LPMobileLog.d(TAG, "Query messages of " + mConversationId + " after sequence " + mLastCurrentSequence + " up to " + mLastServerSequence);
        // The request is built from the last stored sequence, which is where the fetch starts.
        QueryMessagesRequest request = new QueryMessagesRequest(mController, mBrandId, mTargetId, mConversationId, mLastCurrentSequence);
        // The callback is attached before send, so an answer that arrives at once still finds it.
        request.setResponseCallBack(mResponseCallBack);
        SocketManager.getInstance().send(request);
    }
}
