package com.jalverex.messaging.util;

/**
 * Callback for the outcome of an asynchronous operation.
 *
 * @param <T> the type of the operation result
 */
@FunctionalInterface
public interface CompletionListener<T> {

    /**
     * Called once the operation is complete.
     *
     * @param result           the result, null on failure
     * @param reasonForFailure the failure cause, null on success
     */
    void onCompletion(T result, Throwable reasonForFailure);
}
