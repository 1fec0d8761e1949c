package com.jalverex.messaging.util.internal;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Task taking two arguments, see {@link Task}.
 *
 * @param <T> the type of the first argument
 * @param <U> the type of the second argument
 */
@FunctionalInterface
@Internal
@ProviderType
public interface BiTask<T, U> {

    void run(T t, U u);
}
