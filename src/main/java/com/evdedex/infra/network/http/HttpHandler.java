/*
 * Sends HttpRequest objects with OkHttp from a background executor and hands the outcome back to
 * the request. execute and executeDelayed wrap the request in a runnable. When the executor runs
 * it, the runnable converts the request into an OkHttp Request, builds a client with the request's
 * connect timeout and redirect setting, and enqueues the call asynchronously. Failures go to
 * processErrorResponse and responses of any status go to processResponse, both on OkHttp's
 * callback thread.
 */
package com.evdedex.infra.network.http;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.http.body.HttpRequestBody;
import com.evdedex.infra.network.http.request.HttpRequest;
import com.evdedex.infra.utils.ThreadPoolExecutor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpHandler {

    private static final String TAG = HttpHandler.class.getSimpleName();

    public static void executeDelayed(HttpRequest request, long delay) {
        Runnable httpRunnable = buildRunnableByType(request);
        ThreadPoolExecutor.executeDelayed(httpRunnable, delay);
    }

    public static void execute(HttpRequest request) {
        // A zero delay goes through the same delayed path.
        executeDelayed(request, 0);
    }

    private static Runnable buildRunnableByType(final HttpRequest request) {
        Runnable httpRunnable = new Runnable() {
            @Override
            public void run() {
                // Conversion happens inside run, so the request's URL, headers and body are read
                // when the task executes, not when it is scheduled.
                Request httpReq = HttpRequestBuilder.build(request);
                // Each call builds a fresh client, so no connection pool or settings are shared
                // between requests.
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

                // Timeout
                clientBuilder.connectTimeout(request.getTimeout(), TimeUnit.MILLISECONDS);

                // Redirect
                clientBuilder.followRedirects(request.getFollowRedirect());

                OkHttpClient okClient  = clientBuilder.build();

                LPMobileLog.d(TAG, "Sending http request: " + httpReq.url());
                // enqueue returns at once, so run ends before any callback fires.
                okClient.newCall(httpReq).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        LPMobileLog.i(TAG, "onFailure " + e.getMessage());
                        request.processErrorResponse(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Error statuses such as 404 still arrive here, since OkHttp reports only
                        // transport failures through onFailure.
                        request.processResponse(response);
                    }
                });
            }
        };

        return httpRunnable;
    }

    private static class HttpRequestBuilder {
        public static Request build(HttpRequest request) {
            Request.Builder httpBuilder = new Request.Builder();

            // set url
            httpBuilder.url(request.getUrl());

            // Set method and RequestBody if necessary
            switch (request.getMethod()) {
                // Method values without a case leave Request.Builder at its default, GET.
                case GET : {
                    httpBuilder.get();
                    break;
                }

                case HEAD: {
                    httpBuilder.head();
                    break;
                }

                case POST: {
                    httpBuilder.post(getRequestBody(request));
                    break;
                }

                case PUT: {
                    httpBuilder.put(getRequestBody(request));
                    break;
                }
            }

            if (!request.getHeaders().isEmpty()) {
                for (Pair<String, String> header : request.getHeaders()) {
                    // Header values may carry credentials, so only the name is logged
                    LPMobileLog.d(TAG, "header.first " + header.first);

                    httpBuilder.addHeader(header.first, header.second);
                }
            }

            return httpBuilder.build();
        }


        @NonNull
        private static RequestBody getRequestBody(HttpRequest request) {
            HttpRequestBody requestBody = request.getRequestBody();
            RequestBody reqBody;

            if (requestBody != null) {
                // MediaType.parse returns null for a malformed content type, and the body is then
                // sent without one.
                MediaType type = MediaType.parse(requestBody.getContentType());

                // isString decides the cast: string bodies return a String from get and the others
                // return a byte array.
                if(requestBody.isString()) {
                    reqBody = RequestBody.create(type, (String) requestBody.get());
                } else {
                    reqBody = RequestBody.create(type, (byte[]) requestBody.get());
                }
            } else {
                // A missing body becomes an empty payload with no content type, since OkHttp
                // requires a body for POST and PUT.
                reqBody = RequestBody.create(null, new byte[0]);
            }

            return reqBody;
        }
    }
}
