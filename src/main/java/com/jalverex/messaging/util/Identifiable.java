package com.jalverex.messaging.util;

import org.osgi.annotation.versioning.ProviderType;

/**
 * An object with a numeric identifier.
 */
@ProviderType
public interface Identifiable {

    /**
     * Returns the identifier.
     *
     * @return the identifier
     */
    long getId();
}
