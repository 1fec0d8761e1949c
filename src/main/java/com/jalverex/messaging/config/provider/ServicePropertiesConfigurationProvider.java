package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Service configuration given as string properties; unknown keys are ignored.
 */
@Internal
@ProviderType
public class ServicePropertiesConfigurationProvider implements ServiceConfigurationProvider {

    private final Properties configurationSource;

    protected ServicePropertiesConfigurationProvider(Properties configurationSource) {
        Validation.nullIllegal(configurationSource, "'null' is an illegal configuration value.");
        this.configurationSource = configurationSource;
    }

    /**
     * @return the properties converted to session property names and types
     * @throws IllegalArgumentException if a value does not have its key's type
     */
    @Override
    public TypedProperties getConfiguration() {
        return ServicePropertiesConverter.toTypedProperties(configurationSource);
    }
}
