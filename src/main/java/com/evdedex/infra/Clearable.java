package com.evdedex.infra;

/**
 * Something that drops what it keeps for the current user.
 */
public interface Clearable {
    void clear();
}
