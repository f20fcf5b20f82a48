package com.evdedex.messaging.commands.tasks;

import com.evdedex.messaging.SocketTaskType;

/**
 * Hears how a socket task ended.
 */
public interface BaseAmsSocketConnectionCallback {
    void onTaskSuccess();

    void onTaskError(SocketTaskType type, Throwable reason);
}
