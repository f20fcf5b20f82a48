/*
 * Builds the body of a subscription request from the constructor's values, and toJsonString in
 * AbstractRequest wraps it with kind, id and type. The nested Response reads back the
 * subscriptionId, the same field an ExConversationChangeNotification carries.
 */
package com.evdedex.api.ams.aam;

import com.evdedex.api.AbstractRequest;
import com.evdedex.api.AbstractResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to the changes of the consumer's conversations. A -1 time or a null consumer id is
 * left out.
 */
public class SubscribeExConversations extends AbstractRequest {
    public static final String SUBSCRIBE_EX_CONVERSATIONS_TYPE = ".ams.aam.SubscribeExConversations";

    private final String mConsumerId;
    private final long mMaxLastUpdatedTime;
    private final long mMinLastUpdatedTime;
    private final String[] mAgentIds;
    private final String mBrandId;
    private final int mMaxETTR;
    private final String[] mConvState;

    public SubscribeExConversations(String consumerId, long maxLastUpdatedTime, long minLastUpdatedTime, String[] agentIds, String brandId, int maxETTR, String[] convState) {
        mConsumerId = consumerId;
        mMaxLastUpdatedTime = maxLastUpdatedTime;
        mMinLastUpdatedTime = minLastUpdatedTime;
        mAgentIds = agentIds;
        mBrandId = brandId;
        mMaxETTR = maxETTR;
        mConvState = convState;
    }

    @Override
    public String getMessageType() {
        return SUBSCRIBE_EX_CONVERSATIONS_TYPE;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        // org.json's put drops a key whose value is null, so a null brand or consumer id is left
        // out.
        body.put("brandId", mBrandId);
        body.put("consumerId", mConsumerId);
        // -1 means no bound: a min of -1 with a max of 1000 sends only maxLastUpdatedTime 1000.
        if (mMinLastUpdatedTime != -1) {
            body.put("minLastUpdatedTime", mMinLastUpdatedTime);
        }
        if (mMaxLastUpdatedTime != -1) {
            body.put("maxLastUpdatedTime", mMaxLastUpdatedTime);
        }
        // agentIds and convState are always sent, as [] when the array is null.
        body.put("agentIds", toJsonArray(mAgentIds));
        // maxETTR has no sentinel and is sent even when it is 0.
        body.put("maxETTR", mMaxETTR);
        body.put("convState", toJsonArray(mConvState));
        json.put("body", body);
    }

    /**
     * Copies the strings in order into a new array, giving [] for null.
     */
    private static JSONArray toJsonArray(String[] values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (String value : values) {
                array.put(value);
            }
        }
        return array;
    }

    public static class Response extends AbstractResponse<Response.Body> {
        public static final String SUBSCRIBE_EX_CONVERSATIONS_RESPONSE_TYPE = ".ams.aam.SubscribeExConversations$Response";
        Body body = new Body();

        public Response(JSONObject json) throws JSONException {
            super(json);
            // The body is required here, but subscriptionId is not and stays null when absent.
            body.subscriptionId = json.getJSONObject("body").optString("subscriptionId", null);
        }

        @Override
        public Body getBody() {
            return body;
        }

        public static class Body {
            public String subscriptionId;
        }
    }
}
