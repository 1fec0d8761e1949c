package com.jalverex.messaging.config;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Something that can be configured from string properties.
 */
@ProviderType
public interface PropertyBasedConfiguration {

    /**
     * Applies the given properties; keys this object does not know are ignored or kept as user
     * properties, as the implementation documents.
     *
     * @param configuration properties to apply
     * @return this object
     * @throws IllegalArgumentException if configuration is null or holds an illegal value
     */
    PropertyBasedConfiguration fromProperties(Properties configuration);
}
