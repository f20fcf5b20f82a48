/*
 * Request body that serializes a JSON object to a compact string sent as application/json.
 */
package com.evdedex.infra.network.http.body;

import org.json.JSONObject;

public class LPJSONObjectBody extends HttpStringRequestBody {

    private static final String TAG = LPJSONObjectBody.class.getSimpleName();

    private static final String CONTENT_TYPE = "application/json";

    private JSONObject mJsonObject;

    public LPJSONObjectBody(JSONObject jsonObject) {
        mJsonObject = jsonObject;
    }

    @Override
    public String get() {
        // A null object produces an empty string, so the request still carries a body.
        return mJsonObject != null ? mJsonObject.toString() : "";
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }
}
