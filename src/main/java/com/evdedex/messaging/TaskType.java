package com.evdedex.messaging;

/**
 * The SDK's tasks whose failure the host app hears of through the error broadcast.
 */
public enum TaskType {
    OPEN_SOCKET
}
