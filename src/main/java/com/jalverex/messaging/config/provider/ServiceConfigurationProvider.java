package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.internal.Internal;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides configuration for a messaging service.
 */
@Internal
@ProviderType
public interface ServiceConfigurationProvider extends TypedConfiguration {

}
