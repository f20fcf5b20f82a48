package com.evdedex.infra.network.socket;

import android.text.TextUtils;

import com.evdedex.infra.log.LPMobileLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses and handles one type of message from the socket: a response to a request, or a pushed
 * notification of its type.
 */
public abstract class BaseResponseHandler<T, R extends BaseSocketRequest> {
    private static final String TAG = BaseResponseHandler.class.getSimpleName();

    public abstract String getAPIResponseType();

    protected abstract T parse(JSONObject jsonObject) throws JSONException;

    /**
     * @return true when the message was handled
     */
    protected abstract boolean handle(T data);

    /**
     * Called when the request's socket closed before its response came.
     */
    protected void giveUp() {
        LPMobileLog.d(TAG, "giveUp: " + getAPIResponseType());
    }

    /**
     * The handler for a response of the given type: this one for its own type, else none.
     */
    public BaseResponseHandler getResponseByExpectedType(String expectedType) {
        return getSupportedResponseHandler(expectedType);
    }

    protected BaseResponseHandler getSupportedResponseHandler(String responseType) {
        return TextUtils.equals(responseType, getAPIResponseType()) ? this : null;
    }

    boolean handleResponse(JSONObject json) throws JSONException {
        T data = parse(json);
        return data != null && handle(data);
    }
}
