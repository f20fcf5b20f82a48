package com.evdedex.api.ams.cm.types;

/**
 * Who closed a conversation. Stored as its ordinal; -1 stands for none.
 */
public enum CloseReason {
    AGENT,
    CONSUMER,
    SYSTEM
}
