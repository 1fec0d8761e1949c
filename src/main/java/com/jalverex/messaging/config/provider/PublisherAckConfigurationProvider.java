package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configures acknowledgement settings for persistent publishers
 */
@Internal
@ProviderType
public class PublisherAckConfigurationProvider implements PublisherConfigurationProvider {

    /**
     * Each factory sets exactly one key, so a provider carries either the timeout or the window
     * size, never both.
     */
    private final Properties configurationSource = new Properties();

    private PublisherAckConfigurationProvider(){}

    /**
     * Sets publisher acknowledgement timeout  in millis. Timeout range is 20-60000 millis
     *
     * @param timeout ack timeout in millis
     * @return timeout params from predefined valid range 20-60000
     */
    public static PublisherAckConfigurationProvider deliveryAckTimeout(int timeout) {
        Validation.outOfRangeIllegal(20, 60000, timeout, "Publisher ack timeout can't be outside of 20-60000 range");
        final PublisherAckConfigurationProvider provider = new PublisherAckConfigurationProvider();
        // Stored as a string, e.g. "5000". Conversion to a typed value happens in
        // getConfiguration.
        provider.configurationSource.setProperty("solace.messaging.service.publishers.persistent.ack-timeout", String.valueOf(timeout));
        return provider;
    }

    /**
     * Sets AckWindowSize for Publisher.
     * AckWindowSize specifies the number of messages a publisher can send asynchronously, without requiring an acknowledgement from the broker.
     * This must be a number between 1 and 255.
     *
     * @param windowSize ack window size from range 1-255
     * @return provider with the ack window size configured
     */
    public static PublisherAckConfigurationProvider deliveryAckWindowSize(int windowSize) {
        Validation.outOfRangeIllegal(1, 255, windowSize, "Window size can't be outside of 1-255 range");
        final PublisherAckConfigurationProvider provider = new PublisherAckConfigurationProvider();
        // The range check above runs before the value is stored.
        provider.configurationSource.setProperty("solace.messaging.service.publishers.persistent.ack-window-size", String.valueOf(windowSize));
        return provider;
    }


    @Override
    public TypedProperties getConfiguration() {
        return PublisherPropertiesConverter.toTypedProperties(configurationSource);
    }
}
