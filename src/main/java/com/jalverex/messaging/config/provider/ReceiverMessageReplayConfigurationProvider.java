/*
 * Turns a ReplayStrategy into typed receiver properties: the strategy name is always written, and
 * its start point, if any, goes under a key chosen by the strategy. A time start is stored as an
 * object and a message id as a string, so each keeps its type for the builder.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.ReplayStrategy;
import com.jalverex.messaging.config.SolaceConstants;
import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Carries the persistent receiver's replay strategy and its start point.
 */
@Internal
@ProviderType
public class ReceiverMessageReplayConfigurationProvider implements TypedConfiguration {

    /**
     * Left empty by the private constructor and filled only by replay.
     */
    private final TypedProperties configuration = new TypedProperties.TypedPropertiesImpl();

    private ReceiverMessageReplayConfigurationProvider() {
    }

    /**
     * @param replayStrategy where the replay starts
     * @return provider carrying the strategy; the builder checks its start point
     */
    public static ReceiverMessageReplayConfigurationProvider replay(final ReplayStrategy replayStrategy) {
        Validation.nullIllegal(replayStrategy, "Replay strategy can't be null");
        final ReceiverMessageReplayConfigurationProvider provider = new ReceiverMessageReplayConfigurationProvider();
        final String strategy = replayStrategy.getStrategy();
        provider.configuration.setProperty(SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_REPLAY_STRATEGY, strategy);
        final Object parameter = replayStrategy.getParameter();
        // Replay of all carries a null parameter, so only the strategy key is written for it.
        if (parameter != null) {
            // Any strategy other than time based that has a parameter is treated as message id
            // based; the three ReplayStrategy factories make that the only other case, and the
            // String cast relies on it.
            if (SolaceConstants.ReceiverConstants.PERSISTENT_REPLAY_TIME_BASED.equals(strategy)) {
                // The ZonedDateTime goes in under a literal key as an object, not as text.
                // Example: timeBased(t) yields the strategy key plus t here, while
                // replicationGroupMessageIdBased(id) yields the strategy key plus id under the
                // message id key.
                provider.configuration.setObjectProperty("solace.messaging.receiver.persistent.replay.timebased-start-time", parameter);
            } else {
                provider.configuration.setProperty(
                        SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_REPLAY_STRATEGY_REPLICATION_GROUP_MESSAGE_ID, (String) parameter);
            }
        }
        return provider;
    }

    @Override
    public TypedProperties getConfiguration() {
        return configuration;
    }
}
