/*
 * Sends the server a PublishEvent of type AcceptStatusEvent for one or more message sequences of a
 * conversation. The status defaults to ACCEPT unless setStatus changes it before execute. The
 * request goes out through SocketManager on the given connection URL.
 */
package com.evdedex.messaging.commands;

import com.evdedex.api.ams.ms.PublishEvent;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.network.socket.BaseAMSSocketRequest;

/**
 * Tells the server that the consumer accepted (the default) or read the messages of the given
 * sequences: an AcceptStatusEvent PublishEvent.
 */
public class DeliveryStatusUpdateCommand {
    private static final String TAG = DeliveryStatusUpdateCommand.class.getSimpleName();
    public static final String STATUS_ACCEPT = "ACCEPT";

    private final String mConnectionUrl;
    private final String mTargetId;
    private final String mConversationId;
    private final int[] mSequences;
    private String mStatus = STATUS_ACCEPT;

    public DeliveryStatusUpdateCommand(String connectionUrl, String targetId, String conversationId, int sequence) {
        // A single sequence is wrapped in a one-element array, so both constructors produce the
        // same event shape.
        this(connectionUrl, targetId, conversationId, new int[]{sequence});
    }

    public DeliveryStatusUpdateCommand(String connectionUrl, String targetId, String conversationId, int[] sequences) {
        mConnectionUrl = connectionUrl;
        mTargetId = targetId;
        mConversationId = conversationId;
        // The array is stored as given, not copied.
        mSequences = sequences;
    }

    /**
     * Returns this so that the status can be set in the same expression as the constructor and
     * execute.
     */
    public DeliveryStatusUpdateCommand setStatus(String status) {
        mStatus = status;
        return this;
    }

    public void execute() {
        SocketManager.getInstance().send(new BaseAMSSocketRequest<Object, BaseAMSSocketRequest>(mConnectionUrl) {
            @Override
            protected String getData() {
                // The JSON is built with the socket request's own id. This lets the server's reply
                // be matched to this request.
                return new PublishEvent(mConversationId, PublishEvent.Type.AcceptStatusEvent, mStatus, mSequences).toJsonString(getRequestId());
            }

            @Override
            protected String getRequestName() {
                // Names the request by status and target, for example "DeliveryStatusUpdateCommand
                // ACCEPT (target)".
                return TAG + " " + mStatus + " (" + mTargetId + ")";
            }
        });
    }
}
