package com.jalverex.messaging;

import com.jalverex.messaging.config.TransportSecurityStrategy;
import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.jalverex.messaging.config.profile.SolaceSessionConfiguration;
import com.jalverex.messaging.config.provider.CompressionConfigurationProvider;
import com.jalverex.messaging.config.provider.LocalConfigurationProvider;
import com.jalverex.messaging.config.provider.ServicePropertiesConverter;
import com.jalverex.messaging.publisher.OutboundMessageBuilder;
import com.jalverex.messaging.util.Manageable;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.ApiMetricsCollectorImpl;
import com.jalverex.messaging.util.internal.ClientSession;
import com.jalverex.messaging.util.internal.ClientSessionImpl;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.messaging.util.internal.SolaceStatsMetricsConverter;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * A messaging service connects to an event broker and is the start of every publisher and receiver.
 * Create one with {@link #builder(ConfigurationProfile)}, configure it, {@link Builder#build()} it and
 * {@link #connect()}.
 */
@ProviderType
public interface MessagingService extends Manageable {

	/**
	 * Returns a builder for a messaging service with the defaults of the given profile.
	 *
	 * @param profile configuration profile whose defaults the service starts from
	 * @return a new builder
	 */
	static Builder builder(ConfigurationProfile profile) {
		return new Builder(profile);
	}

	/**
	 * Connects to the event broker; returns when connected.
	 *
	 * @return this service
	 * @throws PubSubPlusClientException if the connection failed, e.g.
	 *                                   {@link PubSubPlusClientException.ServiceUnreachableException} or
	 *                                   {@link PubSubPlusClientException.AuthenticationException}
	 */
	MessagingService connect() throws PubSubPlusClientException;

	/**
	 * Disconnects from the event broker.
	 */
	void disconnect();

	/**
	 * Tells whether the service is connected.
	 */
	boolean isConnected();

	/**
	 * Returns a new builder of outbound messages with the defaults of this service's profile.
	 */
	OutboundMessageBuilder messageBuilder();

	/**
	 * Returns a new builder of receivers of persistent messages from a queue.
	 */
	PersistentMessageReceiverBuilder createPersistentMessageReceiverBuilder();

	/**
	 * Returns a new builder of publishers of direct messages.
	 */
	DirectMessagePublisherBuilder createDirectMessagePublisherBuilder();

	/**
	 * Returns a new builder of publishers of persistent messages.
	 */
	PersistentMessagePublisherBuilder createPersistentMessagePublisherBuilder();

	/**
	 * Adds a listener told when the connection is lost for good.
	 */
	void addServiceInterruptionListener(ServiceInterruptionListener listener);

	/**
	 * Removes a service interruption listener; returns whether it was registered.
	 */
	boolean removeServiceInterruptionListener(ServiceInterruptionListener listener);

	/**
	 * Adds a listener told when the service starts reconnecting after a connection loss.
	 */
	void addReconnectionAttemptListener(ReconnectionAttemptListener listener);

	/**
	 * Removes a reconnection attempt listener; returns whether it was registered.
	 */
	boolean removeReconnectionAttemptListener(ReconnectionAttemptListener listener);

	/**
	 * Adds a listener told when the service has reconnected.
	 */
	void addReconnectionListener(ReconnectionListener listener);

	/**
	 * Removes a reconnection listener; returns whether it was registered.
	 */
	boolean removeReconnectionListener(ReconnectionListener listener);

	/**
	 * A connection event: when it happened, what the session said and the cause, if any.
	 */
	@ProviderType
	interface ServiceEvent {
		/**
		 * Milliseconds since the epoch.
		 */
		long getTimestamp();

		String getMessage();

		/**
		 * The cause, or null when there is none.
		 */
		PubSubPlusClientException getCause();
	}

	/**
	 * Told when the connection is lost for good.
	 */
	@FunctionalInterface
	interface ServiceInterruptionListener {
		void onServiceInterrupted(ServiceEvent e);
	}

	/**
	 * Told when the service starts reconnecting.
	 */
	@FunctionalInterface
	interface ReconnectionAttemptListener {
		void onReconnecting(ServiceEvent e);
	}

	/**
	 * Told when the service has reconnected.
	 */
	@FunctionalInterface
	interface ReconnectionListener {
		void onReconnected(ServiceEvent e);
	}

	/**
	 * Collects the configuration of a messaging service. Configurations are applied over the profile
	 * defaults in the order they were added; later values win.
	 */
	@ProviderType
	final class Builder {

		private final ConfigurationProfile profile;
		private final List<TypedConfiguration> configurations = new ArrayList<>();
		private final Properties userProperties = new Properties();

		private Builder(ConfigurationProfile profile) {
			Validation.nullIllegal(profile, "Configuration profile can't be null");
			this.profile = profile;
		}

		/**
		 * Adds service properties (solace.messaging.* keys); unknown keys are ignored.
		 */
		public Builder fromProperties(Properties properties) {
			Validation.nullIllegal(properties, "Properties can't be null");
			final TypedProperties converted = ServicePropertiesConverter.toTypedProperties(properties);
			configurations.add(() -> converted);
			userProperties.putAll(properties);
			return this;
		}

		/**
		 * Adds the settings of a local event broker on its default port, see {@link LocalConfigurationProvider#of()}.
		 */
		public Builder local() {
			configurations.add(LocalConfigurationProvider.of());
			return this;
		}

		/**
		 * Adds the transport security settings of the given strategy.
		 */
		public Builder withTransportSecurityStrategy(TransportSecurityStrategy strategy) {
			Validation.nullIllegal(strategy, "Transport security strategy can't be null");
			configurations.add(strategy);
			return this;
		}

		/**
		 * Enables compression of the connection with a factor from 1 to 9.
		 */
		public Builder withMessageCompression(int compressionFactor) {
			configurations.add(CompressionConfigurationProvider.of(compressionFactor));
			return this;
		}

		/**
		 * Creates the (not yet connected) messaging service.
		 *
		 * @throws PubSubPlusClientException if the configuration is invalid
		 */
		public MessagingService build() throws PubSubPlusClientException {
			final SolaceSessionConfiguration sessionConfiguration = profile.getConfigurationObjectFactory().createSolaceSessionConfiguration();
			for (TypedConfiguration configuration : configurations) {
				final TypedProperties properties = ServicePropertiesConverter.validateDependencies(configuration.getConfiguration());
				ServicePropertiesConverter.mergeAndPostProcessProperties(properties, sessionConfiguration);
			}
			try {
				return new MessagingServiceImpl(profile, ClientSessionImpl.createInstance(sessionConfiguration, JCSMPFactory.onlyInstance().getDefaultContext(), false), userProperties);
			} catch (JCSMPException e) {
				throw PubSubPlusClientException.of(e);
			}
		}
	}

	/**
	 * The messaging service over one client session, which is created when the service is built.
	 */
	@Internal
	@ProviderType
	class MessagingServiceImpl implements MessagingService, MessagingServiceInternalView {

		private static final Log logger = LogFactory.getLog(MessagingServiceImpl.class);

		private final ConfigurationProfile activeProfile;
		private final ClientSession clientSession;
		/**
		 * The properties the service was built from; the publishers take the keys they know from them.
		 */
		private final Properties userProperties;
		private final Manageable.ApiMetricsCollector metricsCollector = new ApiMetricsCollectorImpl();
		private final Manageable.ApiMetrics metrics = new ServiceMetrics();

		MessagingServiceImpl(ConfigurationProfile activeProfile, ClientSession clientSession, Properties userProperties) {
			this.activeProfile = activeProfile;
			this.clientSession = clientSession;
			this.userProperties = userProperties;
		}

		@Override
		public MessagingService connect() throws PubSubPlusClientException {
			try {
				clientSession.connect();
			} catch (JCSMPException e) {
				if (logger.isWarnEnabled()) {
					logger.warn("Connection failed: " + e.getMessage());
				}
				throw PubSubPlusClientException.of(e);
			}
			return this;
		}

		@Override
		public void disconnect() {
			clientSession.closeSession();
		}

		@Override
		public boolean isConnected() {
			return clientSession.isConnected();
		}

		@Override
		public OutboundMessageBuilder messageBuilder() {
			// the builder's constructor is protected: an anonymous subclass reaches it
			return new OutboundMessageBuilder.OutboundMessageBuilderImpl(activeProfile) {
			};
		}

		@Override
		public PersistentMessageReceiverBuilder createPersistentMessageReceiverBuilder() {
			return new PersistentMessageReceiverBuilder.PersistentMessageReceiverBuilderImpl(this);
		}

		@Override
		public DirectMessagePublisherBuilder createDirectMessagePublisherBuilder() {
			return new DirectMessagePublisherBuilder.DirectMessagePublisherBuilderImpl(messageBuilder(), this, userProperties);
		}

		@Override
		public PersistentMessagePublisherBuilder createPersistentMessagePublisherBuilder() {
			return new PersistentMessagePublisherBuilder.PersistentMessagePublisherBuilderImpl(messageBuilder(), this, userProperties);
		}

		@Override
		public Manageable.ApiMetrics metrics() {
			return metrics;
		}

		@Override
		public Manageable.ApiInfo info() {
			return activeProfile.getConfigurationObjectFactory().getApiInfoProvider();
		}

		@Override
		public void addServiceInterruptionListener(ServiceInterruptionListener listener) {
			clientSession.addServiceInterruptionListener(listener);
		}

		@Override
		public boolean removeServiceInterruptionListener(ServiceInterruptionListener listener) {
			return clientSession.removeServiceInterruptionListener(listener);
		}

		@Override
		public void addReconnectionAttemptListener(ReconnectionAttemptListener listener) {
			clientSession.addReconnectionAttemptListener(listener);
		}

		@Override
		public boolean removeReconnectionAttemptListener(ReconnectionAttemptListener listener) {
			return clientSession.removeReconnectionAttemptListener(listener);
		}

		@Override
		public void addReconnectionListener(ReconnectionListener listener) {
			clientSession.addReconnectionListener(listener);
		}

		@Override
		public boolean removeReconnectionListener(ReconnectionListener listener) {
			return clientSession.removeReconnectionListener(listener);
		}

		@Override
		public ConfigurationProfile getActiveProfile() {
			return activeProfile;
		}

		@Override
		public ClientSession getClientSession() {
			return clientSession;
		}

		@Override
		public Manageable.ApiMetricsCollector getApiMetricsCollector() {
			return metricsCollector;
		}

		/**
		 * The session's statistics together with the API-side counters.
		 */
		private class ServiceMetrics implements Manageable.ApiMetrics {

			@Override
			public long getValue(Metric metric) {
				return SolaceStatsMetricsConverter.getFromSolaceStats(clientSession.getSessionStats(), metricsCollector, metric);
			}

			@Override
			public void reset() {
				clientSession.getSessionStats().zeroStats();
				metricsCollector.reset();
			}

			@Override
			public String toString() {
				final StringJoiner b = new StringJoiner(", ", "ApiMetrics{", "}");
				for (Metric m : Metric.values()) {
					b.add(m + "=" + getValue(m));
				}
				return b.toString();
			}
		}
	}
}
