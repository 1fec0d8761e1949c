package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.ReceiverActivationPassivationConfiguration.ReceiverStateChangeListener;
import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Carries the listener told of the persistent receiver's activation and passivation.
 */
@Internal
@ProviderType
public class ReceiverActivationPassivationConfigurationProvider implements TypedConfiguration {

    /**
     * Key of the listener object; the receiver asks for active-flow indication when it is set.
     */
    public static final String STATE_CHANGE_LISTENER_KEY = "solace.messaging.receiver.persistent.state-change-listener";

    private final TypedProperties configuration = new TypedProperties.TypedPropertiesImpl();

    private ReceiverActivationPassivationConfigurationProvider() {
    }

    /**
     * @param listener told whenever the receiver becomes active or passive
     * @return provider carrying the listener
     */
    public static ReceiverActivationPassivationConfigurationProvider activationPassivationSupport(
            final ReceiverStateChangeListener listener) {
        Validation.nullIllegal(listener, "Receiver state change listener can't be null");
        final ReceiverActivationPassivationConfigurationProvider provider = new ReceiverActivationPassivationConfigurationProvider();
        provider.configuration.setObjectProperty(STATE_CHANGE_LISTENER_KEY, listener);
        return provider;
    }

    @Override
    public TypedProperties getConfiguration() {
        return configuration;
    }
}
