package com.jalverex.messaging.util.internal;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Consumer/Visitor of any objects which allows implementing logic with one call. Typically applied inside iterator-like APIs
 *
 * @param <T> The type of object which will be visited.
 */
@FunctionalInterface
@Internal
@ProviderType
public interface Task<T> {

    /**
     * Called once per visited object. There is no return value, so any result has to be collected
     * by side effect.
     */
    void run(T t);
}
