package com.evdedex.infra.model.types;

/**
 * Chat states a participant publishes in a ChatStateEvent.
 */
public enum ChatState {
    ACTIVE,
    INACTIVE,
    GONE,
    COMPOSING,
    PAUSE
}
