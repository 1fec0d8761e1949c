/*
 * Maps a MissingResourcesCreationStrategy enum value to the receiver's string constant and stores
 * it under the missing-resource-creation key. The static of method is the only way to get an
 * instance, so each provider holds just that one property.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.MissingResourcesCreationConfiguration.MissingResourcesCreationStrategy;
import com.jalverex.messaging.config.SolaceConstants;
import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Carries the persistent receiver's handling of a missing queue.
 */
@Internal
@ProviderType
public class ReceiverMissingResourcesCreationConfigurationProvider implements TypedConfiguration {

    private final TypedProperties configuration = new TypedProperties.TypedPropertiesImpl();

    private ReceiverMissingResourcesCreationConfigurationProvider() {
    }

    /**
     * @param strategy handling of a missing queue
     * @return provider carrying the strategy
     */
    public static ReceiverMissingResourcesCreationConfigurationProvider of(final MissingResourcesCreationStrategy strategy) {
        // Null must be rejected first, because the comparison below would otherwise treat null as
        // DO_NOT_CREATE without complaint.
        Validation.nullIllegal(strategy, "Missing resources creation strategy can't be null");
        final ReceiverMissingResourcesCreationConfigurationProvider provider = new ReceiverMissingResourcesCreationConfigurationProvider();
        // Only CREATE_ON_START is tested; every other enum value falls to the do-not-create
        // constant. Example: CREATE_ON_START gives
        // PERSISTENT_RECEIVER_CREATE_ON_START_MISSING_RESOURCES, DO_NOT_CREATE gives
        // PERSISTENT_RECEIVER_DO_NOT_CREATE_MISSING_RESOURCES.
        provider.configuration.setProperty(SolaceProperties.ReceiverProperties.PERSISTENT_MISSING_RESOURCE_CREATION_STRATEGY,
                strategy == MissingResourcesCreationStrategy.CREATE_ON_START
                        ? SolaceConstants.ReceiverConstants.PERSISTENT_RECEIVER_CREATE_ON_START_MISSING_RESOURCES
                        : SolaceConstants.ReceiverConstants.PERSISTENT_RECEIVER_DO_NOT_CREATE_MISSING_RESOURCES);
        return provider;
    }

    @Override
    public TypedProperties getConfiguration() {
        // Returns the stored object itself, so every call sees the same single property.
        return configuration;
    }
}
