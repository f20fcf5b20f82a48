package com.evdedex.infra;

/**
 * Result of an asynchronous job: a value of type T or an error of type E.
 */
public interface ICallback<T, E> {
    void onSuccess(T value);

    void onError(E exception);
}
