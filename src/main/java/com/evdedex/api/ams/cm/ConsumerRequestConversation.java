/*
 * Writes the brand, app id, time-to-response type and skill into the request body, which
 * toJsonString in AbstractRequest then wraps.
 */
package com.evdedex.api.ams.cm;

import com.evdedex.api.AbstractRequest;
import com.evdedex.api.ams.types.TTRType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to open a new conversation for the consumer. Answered by
 * RequestConversation.Response with the new conversation id.
 */
public class ConsumerRequestConversation extends AbstractRequest {
    public static final String CONSUMER_REQUEST_CONVERSATION_TYPE = ".ams.cm.ConsumerRequestConversation";
    public static final String APP_ID = "appId";
    public static final String TTR_DEF_NAME = "ttrDefName";
    public static final String BRAND_ID = "brandId";
    public static final String SKILL = "skill";

    private final String mAppId;
    private final TTRType mTtrType;
    private final String mBrandId;
    private final String mSkill;

    public ConsumerRequestConversation(String appId, TTRType ttrType, String brandId, String skill) {
        mAppId = appId;
        mTtrType = ttrType;
        mBrandId = brandId;
        mSkill = skill;
    }

    @Override
    public String getMessageType() {
        return CONSUMER_REQUEST_CONVERSATION_TYPE;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        body.put(BRAND_ID, mBrandId);
        body.put(APP_ID, mAppId);
        // mTtrType must not be null, because its enum name is what gets sent: URGENT goes out as
        // "ttrDefName":"URGENT".
        body.put(TTR_DEF_NAME, mTtrType.name());
        // A null skill or app id is dropped from the body, since org.json's put removes a key that
        // is set to null.
        body.put(SKILL, mSkill);
        json.put("body", body);
    }
}
