package com.evdedex.infra;

/**
 * Something that holds a thread or another resource until disposed.
 */
public interface IDisposable {
    void dispose();
}
