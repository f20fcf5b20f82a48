/*
 * Request body that sends a JSON array as an application/json string.
 */
package com.evdedex.infra.network.http.body;

import org.json.JSONArray;

public class LPJSONArrayBody extends HttpStringRequestBody {

    private static final String TAG = LPJSONArrayBody.class.getSimpleName();

    private static final String CONTENT_TYPE = "application/json";

    private JSONArray mJsonArray;

    public LPJSONArrayBody(JSONArray jsonArray) {
        mJsonArray = jsonArray;
    }

    @Override
    public String get() {
        // A null array sends an empty body rather than the text null.
        return mJsonArray != null ? mJsonArray.toString() : "";
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }
}
