package com.evdedex.api;

import com.evdedex.infra.log.LPMobileLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every request sent to the messaging server. The wire form is
 * {"kind":"req","id":N,"type":"<getMessageType()>","body":{..}}; toJson adds the body.
 */
public abstract class AbstractRequest {
    private static final String TAG = AbstractRequest.class.getSimpleName();
    public static final String KIND = "kind";
    public static final String KIND_REQUEST = "req";
    public static final String ID = "id";
    public static final String TYPE = "type";

    /**
     * Requests that build their body field by field write into this object.
     */
    protected JSONObject body = new JSONObject();

    protected abstract String getMessageType();

    protected abstract void toJson(JSONObject json) throws JSONException;

    public String toJsonString(long requestId) {
        JSONObject json = new JSONObject();
        try {
            json.put(KIND, KIND_REQUEST);
            json.put(ID, requestId);
            json.put(TYPE, getMessageType());
            toJson(json);
        } catch (JSONException e) {
            LPMobileLog.e(TAG, e);
        }
        return json.toString();
    }
}
