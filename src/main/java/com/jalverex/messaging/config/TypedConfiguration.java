package com.jalverex.messaging.config;

import com.jalverex.messaging.util.TypedProperties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A piece of configuration in typed form.
 */
@ProviderType
public interface TypedConfiguration {

    /**
     * @return the typed properties of this configuration
     */
    TypedProperties getConfiguration();
}
