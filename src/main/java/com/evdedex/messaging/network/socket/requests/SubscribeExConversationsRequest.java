/*
 * Builds a socket request that subscribes to conversation updates for a brand, filtered by a
 * consumer or by agent ids, and keeps the subscription id the server returns. Constructors set the
 * lower update-time bound, brand and URL. The chained setters can then replace the remaining
 * filters before getData serializes them all with the request id. On reply, a non-empty
 * subscription id is passed to the connections controller under this brand, while an empty or
 * missing one is only logged.
 */
package com.evdedex.messaging.network.socket.requests;

import android.text.TextUtils;

import com.evdedex.api.ams.aam.SubscribeExConversations;
import com.evdedex.api.ams.cm.types.ConversationState;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.controller.ConnectionsController;
import com.evdedex.messaging.network.socket.BaseAMSSocketRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeExConversationsRequest extends BaseAMSSocketRequest<SubscribeExConversations.Response, SubscribeExConversationsRequest> {

    public static final String TAG = SubscribeExConversationsRequest.class.getSimpleName();
    private ConnectionsController mConnectionController;
    /**
     * Stays -1 unless setMaxLastUpdatedTime is called, and is serialized unchanged.
     */
    private long maxLastUpdatedTime = -1;
    private long minLastUpdatedTime = -1;
    /**
     * The consumer constructor keeps this single empty string, while the agent constructor and
     * setAgentIds replace the whole array.
     */
    private String[] agentIds = {""};
    private String brandId;
    /**
     * Sent as 0 unless setMaxETTR sets another value.
     */
    private int maxETTR = 0;
    /**
     * By default the open, close and locked states are all requested, and setConvState replaces
     * the array rather than adding to it.
     */
    private String[] convState = {ConversationState.OPEN.name(), ConversationState.CLOSE.name(), ConversationState.LOCKED.name()};
    /**
     * Assigned only by the first constructor, so it stays null when the agent-ids constructor is
     * used.
     */
    private String consumerId;

    public SubscribeExConversationsRequest(ConnectionsController connectionController, long minLastUpdatedTime, String brandId, String url, String consumerId) {
        super(url);
        mConnectionController = connectionController;
        this.minLastUpdatedTime = minLastUpdatedTime;
        this.brandId = brandId;
        this.consumerId = consumerId;
    }

    /**
     * This variant sets agent ids instead of a consumer id, so consumerId reaches getData as null.
     */
    public SubscribeExConversationsRequest(ConnectionsController connectionController, long minLastUpdatedTime, String brandId, String url, String[] agentIds) {
        super(url);
        mConnectionController = connectionController;
        this.minLastUpdatedTime = minLastUpdatedTime;
        this.brandId = brandId;
        this.agentIds = agentIds;
    }

    /**
     * Each setter returns this, so a caller can chain calls such as
     * setMaxETTR(5).setConvState(states) on a new request before it is sent.
     */
    public SubscribeExConversationsRequest setMaxLastUpdatedTime(long maxLastUpdatedTime) {
        this.maxLastUpdatedTime = maxLastUpdatedTime;
        return this;
    }

    public SubscribeExConversationsRequest setAgentIds(String[] agentIds) {
        this.agentIds = agentIds;
        return this;
    }

    public SubscribeExConversationsRequest setMaxETTR(int maxETTR) {
        this.maxETTR = maxETTR;
        return this;
    }

    public SubscribeExConversationsRequest setConvState(String[] convState) {
        this.convState = convState;
        return this;
    }

    @Override
    protected String getData() {
        // The two time bounds are both longs, so the compiler would not catch the maximum and
        // minimum being passed in each other's places.
        return new SubscribeExConversations(
                consumerId,
                maxLastUpdatedTime,
                minLastUpdatedTime,
                agentIds,
                brandId,
                maxETTR,
                convState)
                .toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    @Override
    protected BaseResponseHandler<SubscribeExConversations.Response, SubscribeExConversationsRequest> getResponseHandler() {
        return new BaseResponseHandler<SubscribeExConversations.Response, SubscribeExConversationsRequest>() {
            @Override
            public String getAPIResponseType() {
                return ".ams.aam.SubscribeExConversations$Response";
            }

            @Override
            protected SubscribeExConversations.Response parse(JSONObject payloadJsonObject) throws JSONException {
                return new SubscribeExConversations.Response(payloadJsonObject);
            }

            @Override
            protected boolean handle(SubscribeExConversations.Response data) {
                String subscriptionId = data.getBody().subscriptionId;
                // TextUtils.isEmpty is true for both null and "", so either case skips storing the
                // subscription.
                if (TextUtils.isEmpty(subscriptionId)) {
                    LPMobileLog.w(TAG, "No subscription Id! can't get updates!");
                } else {
                    mConnectionController.setSubscription(brandId, subscriptionId);
                }
                // Returns true even when no subscription id came back, after only a warning has
                // been logged.
                return true;
            }
        };
    }
}
