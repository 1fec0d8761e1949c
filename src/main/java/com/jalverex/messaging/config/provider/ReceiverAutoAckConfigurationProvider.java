/*
 * Builds a fixed pair of typed properties for one of two acknowledgement choices: the receiver's
 * ack strategy and the matching session ack mode. The two factory methods pass the pair to a
 * private constructor, so this class never yields a strategy without its mode, and
 * getConfiguration returns the same stored properties each time.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.SolaceConstants;
import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.solacesystems.jcsmp.JCSMPProperties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Carries the persistent receiver's acknowledgement strategy, keeping the session's ack mode in step with it.
 */
@Internal
@ProviderType
public class ReceiverAutoAckConfigurationProvider implements TypedConfiguration {

    /**
     * Filled once in the constructor and returned as is, so changes made through the returned
     * object change this provider.
     */
    private final TypedProperties configuration = new TypedProperties.TypedPropertiesImpl();

    private ReceiverAutoAckConfigurationProvider(final String strategy, final String sessionAckMode) {
        // Both keys are written together; ReceiverPropertiesConfigurationProvider derives the same
        // mode from the same strategy, so either route ends with matching values.
        configuration.setProperty(SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_ACK_STRATEGY, strategy);
        configuration.setProperty(JCSMPProperties.MESSAGE_ACK_MODE, sessionAckMode);
    }

    /**
     * @return provider for acknowledgement on receipt
     */
    public static ReceiverAutoAckConfigurationProvider autoAck() {
        // Example: autoAck() stores PERSISTENT_RECEIVER_AUTO_ACK under the ack strategy key and
        // SUPPORTED_MESSAGE_ACK_AUTO under MESSAGE_ACK_MODE.
        return new ReceiverAutoAckConfigurationProvider(SolaceConstants.ReceiverConstants.PERSISTENT_RECEIVER_AUTO_ACK,
                JCSMPProperties.SUPPORTED_MESSAGE_ACK_AUTO);
    }

    /**
     * @return provider for acknowledgement by the application
     */
    public static ReceiverAutoAckConfigurationProvider clientAck() {
        return new ReceiverAutoAckConfigurationProvider(SolaceConstants.ReceiverConstants.PERSISTENT_RECEIVER_CLIENT_ACK,
                JCSMPProperties.SUPPORTED_MESSAGE_ACK_CLIENT);
    }

    @Override
    public TypedProperties getConfiguration() {
        return configuration;
    }
}
