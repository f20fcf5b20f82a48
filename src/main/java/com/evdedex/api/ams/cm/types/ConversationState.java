package com.evdedex.api.ams.cm.types;

/**
 * State of a conversation. Stored as its ordinal.
 */
public enum ConversationState {
    OPEN,
    CLOSE,
    LOCKED
}
