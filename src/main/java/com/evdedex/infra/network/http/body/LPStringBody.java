/*
 * Request body that sends a given string unchanged with content type text/plain.
 */
package com.evdedex.infra.network.http.body;

public class LPStringBody extends HttpStringRequestBody {

    private static final String TAG = LPStringBody.class.getSimpleName();

    private static final String CONTENT_TYPE = "text/plain";

    private String mString;

    public LPStringBody(String string) {
        mString = string;
    }

    @Override
    public String get() {
        // The string is returned as stored, including null; no empty-string fallback is applied
        // here.
        return mString;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }
}
