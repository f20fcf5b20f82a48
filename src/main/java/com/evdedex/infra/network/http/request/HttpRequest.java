/*
 * Carries the settings of one HTTP call and turns its outcome into callback calls. processResponse
 * reads and closes a response, then gives a 2xx body to onSuccess and any other status to onError
 * as an IOException holding the code and the body. processErrorResponse forwards a transport error
 * to onError. With no callback set, every outcome is dropped.
 */
package com.evdedex.infra.network.http.request;

import android.util.Pair;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.http.body.HttpRequestBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An HTTP request for HttpHandler: url, method, headers, body, connect timeout, redirects and the
 * callback that hears the response body or the error.
 */
public class HttpRequest {
    private static final String TAG = HttpRequest.class.getSimpleName();
    /**
     * Thirty seconds, used until setTimeout changes it.
     */
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    public enum HttpMethod {
        GET, HEAD, POST, PUT
    }

    private final String mUrl;
    private final HttpMethod mMethod;
    /**
     * Kept in the order added; a name may appear more than once, since addHeader never replaces an
     * entry.
     */
    private final List<Pair<String, String>> mHeaders = new ArrayList<>();
    private HttpRequestBody mRequestBody;
    private int mTimeout = DEFAULT_TIMEOUT_MS;
    private boolean mFollowRedirect = true;
    private ICallback<String, Throwable> mCallback;

    public HttpRequest(String url, HttpMethod method) {
        mUrl = url;
        mMethod = method;
    }

    public String getUrl() {
        return mUrl;
    }

    public HttpMethod getMethod() {
        return mMethod;
    }

    /**
     * Returns the live list, so entries added through it also reach the request.
     */
    public List<Pair<String, String>> getHeaders() {
        return mHeaders;
    }

    public void addHeader(String name, String value) {
        mHeaders.add(new Pair<>(name, value));
    }

    public HttpRequestBody getRequestBody() {
        return mRequestBody;
    }

    public void setBody(HttpRequestBody requestBody) {
        mRequestBody = requestBody;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setTimeout(int timeoutMs) {
        mTimeout = timeoutMs;
    }

    public boolean getFollowRedirect() {
        return mFollowRedirect;
    }

    public void setFollowRedirect(boolean followRedirect) {
        mFollowRedirect = followRedirect;
    }

    public void setCallback(ICallback<String, Throwable> callback) {
        mCallback = callback;
    }

    /**
     * A 2xx response gives its body to onSuccess; any other code is an error. The response is
     * closed here.
     */
    public void processResponse(Response response) {
        String body = null;
        try {
            ResponseBody responseBody = response.body();
            // A missing body becomes an empty string rather than null, so onSuccess never gets
            // null from this path.
            body = responseBody != null ? responseBody.string() : "";
        } catch (IOException e) {
            // A read failure goes to onError instead of onSuccess; the finally block still closes
            // the response before this returns.
            processErrorResponse(e);
            return;
        } finally {
            response.close();
        }
        // The body is read and the response closed even when nobody listens, which releases the
        // response's resources either way.
        if (mCallback == null) {
            return;
        }
        if (response.isSuccessful()) {
            mCallback.onSuccess(body);
        } else {
            LPMobileLog.d(TAG, "processResponse: code " + response.code() + " from " + mUrl);
            // For example, a 404 with body "not found" arrives as the IOException "HTTP 404: not
            // found".
            mCallback.onError(new IOException("HTTP " + response.code() + ": " + body));
        }
    }

    public void processErrorResponse(Exception e) {
        if (mCallback != null) {
            mCallback.onError(e);
        }
    }
}
