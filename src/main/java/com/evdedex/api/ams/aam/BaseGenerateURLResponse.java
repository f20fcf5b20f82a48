package com.evdedex.api.ams.aam;

import org.json.JSONObject;

/**
 * The body of a generate-URL response: the file's relative path and its signed query parameters.
 */
public class BaseGenerateURLResponse {
    public String relativePath;
    public String tempUrlSig;
    public String tempUrlExpires;

    public BaseGenerateURLResponse(JSONObject body) {
        relativePath = body.optString("relativePath", null);
        JSONObject queryParams = body.optJSONObject("queryParams");
        if (queryParams != null) {
            tempUrlSig = queryParams.optString("temp_url_sig", null);
            tempUrlExpires = queryParams.optString("temp_url_expires", null);
        }
    }
}
