package com.evdedex.infra.network.socket;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A request sent over a socket: its data, its socket's URL, a request id unique in the process,
 * and the handler of its response (none when no response is awaited).
 */
public abstract class BaseSocketRequest<T, R extends BaseSocketRequest> {
    private static final AtomicLong sRequestIdGenerator = new AtomicLong();

    private final long mRequestId = sRequestIdGenerator.incrementAndGet();
    private final String mSocketUrl;

    public BaseSocketRequest(String socketUrl) {
        mSocketUrl = socketUrl;
    }

    public long getRequestId() {
        return mRequestId;
    }

    public String getSocketUrl() {
        return mSocketUrl;
    }

    protected abstract String getData();

    protected abstract String getRequestName();

    protected BaseResponseHandler<T, R> getResponseHandler() {
        return null;
    }
}
