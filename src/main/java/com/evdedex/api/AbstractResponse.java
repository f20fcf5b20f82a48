package com.evdedex.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every message read from the messaging server: a response
 * {"kind":"resp","reqId":N,"code":200,"type":"..","body":..} or a pushed notification
 * {"kind":"notification","type":"..","body":{..}}, which has no reqId (-1) and no code (0).
 */
public abstract class AbstractResponse<T> {
    public static final String REQ_ID = "reqId";
    public static final String CODE = "code";

    public long reqId;
    public int code;

    public AbstractResponse(JSONObject json) throws JSONException {
        reqId = json.optLong(REQ_ID, -1);
        code = json.optInt(CODE, 0);
    }

    public abstract T getBody();
}
