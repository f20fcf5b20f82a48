/*
 * Asks the server for its clock. The request is typed .GetClock and serializes to an empty body
 * object, and the nested Response reads the server's currentTime from the reply body.
 */
package com.evdedex.api;

import org.json.JSONException;
import org.json.JSONObject;

public class GetClock extends AbstractRequest {
    /* Protocol constants */
    private static final String TAG = GetClock.class.getSimpleName();
    public static final String GET_CLOCK_TYPE = ".GetClock";
    public static final String CURRENT_TIME = "currentTime";

    @Override
    public String getMessageType() {
        return GET_CLOCK_TYPE;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        json.put("body", new JSONObject());
    }

    // ------------------ Response -----------------------
    public static class Response extends AbstractResponse<Response.Body> {
        public static String GET_CLOCK_RESPONSE_TYPE = ".GetClock$Response";

        public Body body = new Body();

        public Response (JSONObject json) throws JSONException {
            super(json);
            // getJSONObject and getLong throw JSONException when body or currentTime is missing,
            // so a reply without a time fails construction instead of leaving currentTime at zero.
            JSONObject jBody = json.getJSONObject("body");
            body.currentTime = jBody.getLong(CURRENT_TIME);
        }

        @Override
        public Body getBody() {
            return body;
        }

        public static class Body {
            public long currentTime;
        }
    }
}
