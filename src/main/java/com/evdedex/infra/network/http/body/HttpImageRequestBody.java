package com.evdedex.infra.network.http.body;

/**
 * An abstraction for sending request body.
 */
public abstract class HttpImageRequestBody implements HttpRequestBody {

    /**
     * Always false, so the handler sends get() as raw bytes.
     */
    public boolean isString() {
        return false;
    }

    @Override
    public abstract byte[] get();
}
