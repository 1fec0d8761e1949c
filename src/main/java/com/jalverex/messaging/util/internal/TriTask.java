package com.jalverex.messaging.util.internal;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Task taking three arguments, see {@link Task}.
 *
 * @param <T> the type of the first argument
 * @param <U> the type of the second argument
 * @param <V> the type of the third argument
 */
@FunctionalInterface
@Internal
@ProviderType
public interface TriTask<T, U, V> {

    void run(T t, U u, V v);
}
