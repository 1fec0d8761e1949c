package com.jalverex.messaging.util;

/**
 * An object with a numeric identifier.
 */
public interface Identifiable {

    /**
     * Returns the identifier.
     *
     * @return the identifier
     */
    long getId();
}
