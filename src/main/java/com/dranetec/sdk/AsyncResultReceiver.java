package com.dranetec.sdk;

/**
 * Receives the result of an asynchronous call, either a value or an error.
 *
 * @param <V> the data type for successful results
 * @param <E> the data type for error results
 */
public interface AsyncResultReceiver<V, E> {
    void onResult(Result<V, E> result);
}
