/*
 * Shared base for requests that ask for a file URL. Subclasses write their own body and usually
 * their own message type. The nested Response wraps the reply body in a BaseGenerateURLResponse.
 */
package com.evdedex.api.ams.ms;

import com.evdedex.api.AbstractRequest;
import com.evdedex.api.AbstractResponse;
import com.evdedex.api.ams.aam.BaseGenerateURLResponse;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseGenerateURL extends AbstractRequest {
    public static final String BASE_GENERATE_URL_TYPE = ".ams.ms.BaseGenerateURL";

    @Override
    protected String getMessageType() {
        return BASE_GENERATE_URL_TYPE;
    }

    @Override
    protected abstract void toJson(JSONObject json) throws JSONException;

    public static class Response extends AbstractResponse<BaseGenerateURLResponse> {
        public static final String BASE_GENERATE_URL_RESPONSE_TYPE = ".ams.ms.BaseGenerateURL$Response";
        private static final String TAG = "GenerateURLForUploadFile-Response";
        BaseGenerateURLResponse body;

        public Response(JSONObject obj) throws JSONException {
            super(obj);
            // getJSONObject throws JSONException if the reply has no body object.
            this.body = new BaseGenerateURLResponse(obj.getJSONObject("body"));
        }

        public BaseGenerateURLResponse getBody() {
            return this.body;
        }
    }
}
