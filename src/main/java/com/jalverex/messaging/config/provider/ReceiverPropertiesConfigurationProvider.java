package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.SolaceConstants;
import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.JCSMPProperties;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Receiver configuration from user properties. Only the keys of {@link SolaceProperties.ReceiverProperties} are
 * taken, see {@link PublisherPropertiesConverter}.
 */
@Internal
@ProviderType
public class ReceiverPropertiesConfigurationProvider implements TypedConfiguration {

    private final Properties configurationSource;

    private ReceiverPropertiesConfigurationProvider(final Properties configurationSource) {
        this.configurationSource = configurationSource;
    }

    /**
     * @param configuration user properties; keys a receiver does not support are ignored
     * @return provider converting them when the receiver is built
     */
    public static ReceiverPropertiesConfigurationProvider of(final Properties configuration) {
        Validation.nullIllegal(configuration, "Configuration can't be null");
        return new ReceiverPropertiesConfigurationProvider(configuration);
    }

    /**
     * @return the receiver properties among the user properties, typed; an ack strategy also sets the session's
     * ack mode to match
     * @throws IllegalArgumentException if a value does not parse as its key's type
     */
    @Override
    public TypedProperties getConfiguration() {
        final TypedProperties output = PublisherPropertiesConverter.toReceiverProperties(configurationSource);
        final String ackStrategy = output.getProperty(SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_ACK_STRATEGY);
        if (SolaceConstants.ReceiverConstants.PERSISTENT_RECEIVER_AUTO_ACK.equals(ackStrategy)) {
            output.setProperty(JCSMPProperties.MESSAGE_ACK_MODE, JCSMPProperties.SUPPORTED_MESSAGE_ACK_AUTO);
        } else if (SolaceConstants.ReceiverConstants.PERSISTENT_RECEIVER_CLIENT_ACK.equals(ackStrategy)) {
            output.setProperty(JCSMPProperties.MESSAGE_ACK_MODE, JCSMPProperties.SUPPORTED_MESSAGE_ACK_CLIENT);
        }
        return output;
    }
}
