package com.jalverex.messaging.util.async;

import com.jalverex.messaging.util.internal.Internal;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A {@link CompletableFuture} whose failures reach {@code whenComplete}/{@code handle} callbacks
 * wrapped in a {@link CompletionException}, as they do on dependent stages, while {@link #get()}
 * still reports the original cause. Cancellation is not wrapped.
 *
 * @param <T> the result type
 */
@Internal
@ProviderType
public class ExtendedCompletableFuture<T> extends CompletableFuture<T> {

    @Override
    public boolean completeExceptionally(Throwable ex) {
        if (ex instanceof CompletionException || ex instanceof CancellationException) {
            return super.completeExceptionally(ex);
        }
        return super.completeExceptionally(new CompletionException(ex));
    }

    /**
     * Returns a future already completed with the given failure.
     *
     * @param ex  the failure
     * @param <U> the result type
     * @return the failed future
     */
    public static <U> CompletableFuture<U> failedFuture(Throwable ex) {
        final ExtendedCompletableFuture<U> f = new ExtendedCompletableFuture<>();
        f.completeExceptionally(ex);
        return f;
    }

    /**
     * Returns a future mirroring {@code future}; if the returned future is cancelled,
     * {@code onCancel} runs.
     *
     * @param future   the future to mirror
     * @param onCancel the action run on cancellation of the returned future
     * @param <U>      the result type
     * @return the mirroring future
     */
    public static <U> CompletableFuture<U> onCancellation(CompletableFuture<U> future,
                                                          BiConsumer<? super U, ? super Throwable> onCancel) {
        final ExtendedCompletableFuture<U> mirror = new ExtendedCompletableFuture<>();
        mirror.whenComplete((result, throwable) -> {
            if (throwable instanceof CancellationException) {
                onCancel.accept(result, throwable);
            }
        });
        future.whenComplete((result, throwable) -> {
            if (throwable == null) {
                mirror.complete(result);
            } else {
                mirror.completeExceptionally(throwable instanceof CompletionException && throwable.getCause() != null
                        ? throwable.getCause() : throwable);
            }
        });
        return mirror;
    }
}
