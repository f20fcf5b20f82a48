/*
 * Builds a conversation request that sends no fields beyond its message type, and parses the
 * conversation id from the reply.
 */
package com.evdedex.api.ams.cm.types;

import com.evdedex.api.AbstractRequest;
import com.evdedex.api.AbstractResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestConversation extends AbstractRequest {
    public static final String CONVERSATION_ID = "conversationId";
    public static final String REQUEST_CONVERSATION_TYPE = ".ams.cm.types.RequestConversation";

    @Override
    public String getMessageType() {
        return REQUEST_CONVERSATION_TYPE;
    }

    /**
     * Writes nothing into the JSON, so this request adds no fields of its own.
     */
    protected void toJson(JSONObject json) throws JSONException {
    }

    public static class Response extends AbstractResponse<Response.Body> {
        public static final String REQUEST_CONVERSATION_RESPONSE_TYPE = ".ams.cm.types.RequestConversation$Response";
        Body body = new Body();

        public Response(JSONObject obj) throws JSONException {
            super(obj);
            JSONObject parentBodyJSON = obj.getJSONObject("body");
            // getString throws JSONException when conversationId is missing or null, so a reply
            // without it fails construction instead of leaving the id null.
            body.conversationId = parentBodyJSON.getString(CONVERSATION_ID);

        }

        public static class Body {
            public String conversationId;
        }

        public Body getBody() {
            return body;
        }
    }

}
