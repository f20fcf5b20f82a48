package com.evdedex.messaging;

/**
 * The socket tasks that report to a BaseAmsSocketConnectionCallback.
 */
public enum SocketTaskType {
    QUERY_MESSAGES
}
