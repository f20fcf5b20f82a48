package com.evdedex.api.ams.types;

/**
 * Time-to-response type of a conversation. Stored as its ordinal.
 */
public enum TTRType {
    NORMAL,
    URGENT
}
