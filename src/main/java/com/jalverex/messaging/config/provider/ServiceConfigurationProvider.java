package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.TypedConfiguration;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides configuration for a messaging service.
 */
@ProviderType
public interface ServiceConfigurationProvider extends TypedConfiguration {

}
