package com.evdedex.messaging.network.socket;

import com.evdedex.infra.network.socket.BaseSocketRequest;

/**
 * A request to the messaging server, sent on the brand's connection URL.
 */
public abstract class BaseAMSSocketRequest<T, R extends BaseSocketRequest> extends BaseSocketRequest<T, R> {

    public BaseAMSSocketRequest(String connectionUrl) {
        super(connectionUrl);
    }
}
