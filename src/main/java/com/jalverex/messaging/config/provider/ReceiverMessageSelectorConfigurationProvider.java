package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Carries the persistent receiver's message selector; a null or empty selector accepts every message.
 */
@Internal
@ProviderType
public class ReceiverMessageSelectorConfigurationProvider implements TypedConfiguration {

    private final TypedProperties configuration = new TypedProperties.TypedPropertiesImpl();

    private ReceiverMessageSelectorConfigurationProvider() {
    }

    /**
     * @param selector selector expression over message properties and headers, or {@code null}
     * @return provider carrying the selector
     */
    public static ReceiverMessageSelectorConfigurationProvider messageSelector(final String selector) {
        final ReceiverMessageSelectorConfigurationProvider provider = new ReceiverMessageSelectorConfigurationProvider();
        if (selector != null && !selector.isEmpty()) {
            provider.configuration.setProperty(SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_SELECTOR_QUERY, selector);
        }
        return provider;
    }

    @Override
    public TypedProperties getConfiguration() {
        return configuration;
    }
}
