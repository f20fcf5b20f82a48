/*
 * Sends a request typed .ReqBody with an empty body object. The nested StringResp parses a reply
 * whose body is a plain string rather than an object and exposes that string through getBody.
 */
package com.evdedex.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ReqBody extends AbstractRequest {
    /* Protocol constants */
    private static final String TAG = ReqBody.class.getSimpleName();
    public static final String REQ_BODY_TYPE = ".ReqBody";


    @Override
    public String getMessageType() {
        return REQ_BODY_TYPE;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        json.put("body", new JSONObject());
    }

    /**
     * type: ".ReqBody$StringResp"
     *
     * body: string
     */
    public static class StringResp extends AbstractResponse<String> {
        /* Protocol constants */
        public static final String REQ_BODY_RESPONSE_TYPE = ".ReqBody$StringResp";

        String body;

        public StringResp (JSONObject json) throws JSONException {
            super(json);

            // getString throws JSONException when body is absent, so construction fails rather
            // than leaving the field unset.
            this.body = json.getString("body");
        }

        @Override
        public String getBody() {
            return body;
        }
    }
}
