package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configures a publisher from user properties; properties a publisher does not know are ignored.
 */
@Internal
@ProviderType
public class PublisherPropertiesConfigurationProvider implements PublisherConfigurationProvider {

    private final Properties configurationSource;

    private PublisherPropertiesConfigurationProvider(Properties configurationSource) {
        this.configurationSource = configurationSource;
    }

    /**
     * @param configuration publisher properties
     * @return provider of the publisher properties found in {@code configuration}
     * @throws IllegalArgumentException if {@code configuration} is null
     */
    public static PublisherPropertiesConfigurationProvider of(Properties configuration) {
        Validation.nullIllegal(configuration, "Configuration can't be null");
        return new PublisherPropertiesConfigurationProvider(configuration);
    }

    @Override
    public TypedProperties getConfiguration() {
        return PublisherPropertiesConverter.toTypedProperties(configurationSource);
    }
}
