package com.evdedex.infra.network.http.body;

/**
 * An abstraction for sending request body.
 */
public abstract class HttpStringRequestBody implements HttpRequestBody {

    /**
     * Always true, so the handler casts get() to String.
     */
    public boolean isString() {
        return true;
    }

    @Override
    public abstract String get();
}
