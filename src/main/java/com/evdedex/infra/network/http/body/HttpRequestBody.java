package com.evdedex.infra.network.http.body;

/**
 * The body of an HTTP request: a String when isString() is true, a byte[] otherwise.
 */
public interface HttpRequestBody {
    boolean isString();

    Object get();

    String getContentType();
}
