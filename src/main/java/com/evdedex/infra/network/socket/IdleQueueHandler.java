package com.evdedex.infra.network.socket;

/**
 * Called by a DispatchQueue each time its queue runs out of work.
 */
public interface IdleQueueHandler {
    void queueIdle();
}
