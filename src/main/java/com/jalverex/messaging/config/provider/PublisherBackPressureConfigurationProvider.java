package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configures backpressure required when publisher can't process messages at rate of their submission
 */
@Internal
@ProviderType
public class PublisherBackPressureConfigurationProvider implements PublisherConfigurationProvider {

    /**
     * Each factory returns a new instance holding a single strategy.
     */
    private final Properties configurationSource = new Properties();

    private PublisherBackPressureConfigurationProvider(){}

    /**
     * Creates backpressure strategy builder with buffer elastic growth and no upper bound.
     *
     * @return backpressure with elastic growth
     */
    public static PublisherBackPressureConfigurationProvider elastic() {
        final PublisherBackPressureConfigurationProvider provider = new PublisherBackPressureConfigurationProvider();
        // The elastic strategy sets no buffer-capacity key.
        provider.configurationSource.setProperty("solace.messaging.publisher.back-pressure.strategy", "ELASTIC");
        return provider;
    }

    /**
     * Creates backpressure strategy builder with bounded buffer capacity and reject up when buffer is full.
     *
     * @param capacity backpressure buffer capacity when it reach publisher reject attempts
     * @return backpressure strategy with bounded capacity and reject when full
     */
    public static PublisherBackPressureConfigurationProvider bufferAndReject(int capacity) {
        Validation.nonNaturalNumbersIllegal(capacity, "Buffer capacity can't be negative");
        final PublisherBackPressureConfigurationProvider provider = new PublisherBackPressureConfigurationProvider();
        // bufferAndReject and bufferAndWait differ only in the strategy value. The capacity is
        // stored as a string, e.g. "100", and is converted in getConfiguration.
        provider.configurationSource.setProperty("solace.messaging.publisher.back-pressure.strategy", "BUFFER_REJECT_WHEN_FULL");
        provider.configurationSource.setProperty("solace.messaging.publisher.back-pressure.buffer-capacity", String.valueOf(capacity));
        return provider;
    }

    /**
     * Creates backpressure strategy builder with bounded buffer capacity and wait up when buffer is full.
     *
     * @param capacity backpressure buffer capacity when it reach publisher waits
     * @return backpressure strategy with bounded capacity and wait when full
     */
    public static PublisherBackPressureConfigurationProvider bufferAndWait(int capacity) {
        Validation.nonNaturalNumbersIllegal(capacity, "Buffer capacity can't be negative");
        final PublisherBackPressureConfigurationProvider provider = new PublisherBackPressureConfigurationProvider();
        provider.configurationSource.setProperty("solace.messaging.publisher.back-pressure.strategy", "BUFFER_WAIT_WHEN_FULL");
        provider.configurationSource.setProperty("solace.messaging.publisher.back-pressure.buffer-capacity", String.valueOf(capacity));
        return provider;
    }

    @Override
    public TypedProperties getConfiguration() {
        return PublisherPropertiesConverter.toTypedProperties(configurationSource);
    }
}
