package com.jalverex.messaging;

import com.jalverex.messaging.config.provider.PublisherBackPressureConfigurationProvider;
import com.jalverex.messaging.config.provider.PublisherPropertiesConfigurationProvider;
import com.jalverex.messaging.publisher.DirectMessagePublisher;
import com.jalverex.messaging.publisher.DirectMessagePublisherImpl;
import com.jalverex.messaging.publisher.OutboundMessageBuilder;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.messaging.util.internal.Validation;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * {@code DirectMessagePublisherBuilder} configures and builds a {@link DirectMessagePublisher},
 * which sends direct messages to topics on the event broker.
 * <p>
 * The back-pressure strategy decides what a publish does when messages are produced faster than
 * they can be sent: buffer without limit ({@link #onBackPressureElastic()}, the default), reject
 * when a bounded buffer is full ({@link #onBackPressureReject(int)}) or wait for room
 * ({@link #onBackPressureWait(int)}).
 */
@ProviderType
public interface DirectMessagePublisherBuilder extends MessagePublisherBuilder
{
	/**
	 * Configures the publisher from properties.
	 *
	 * @param configuration publisher properties. Properties the publisher does not support are
	 *                      ignored.
	 * @return this builder for further configuration of the publisher
	 * @throws IllegalArgumentException if {@code configuration} is null
	 */
	@Override
	DirectMessagePublisherBuilder fromProperties(Properties configuration);

	/**
	 * Buffers up to {@code bufferCapacity} messages; a publish on a full buffer throws
	 * {@link PubSubPlusClientException.PublisherOverflowException}.
	 * <ul>
	 *     <li> Property name: solace.messaging.publisher.back-pressure.strategy </li>
	 *     <li> Property value: BUFFER_REJECT_WHEN_FULL </li>
	 *     <li> Property name: solace.messaging.publisher.back-pressure.buffer-capacity </li>
	 * </ul>
	 *
	 * @param bufferCapacity buffer capacity, at least 1 when the publisher is built
	 * @return this builder for further configuration of the publisher
	 * @throws IllegalArgumentException when a negative value is passed
	 */
	@Override
	DirectMessagePublisherBuilder onBackPressureReject(int bufferCapacity);

	/**
	 * Buffers without limit.
	 * <ul>
	 *     <li> Property name: solace.messaging.publisher.back-pressure.strategy </li>
	 *     <li> Property value: ELASTIC </li>
	 * </ul>
	 *
	 * @return this builder for further configuration of the publisher
	 */
	@Override
	DirectMessagePublisherBuilder onBackPressureElastic();

	/**
	 * Buffers up to {@code bufferCapacity} messages; a publish on a full buffer blocks until
	 * there is room.
	 * <ul>
	 *     <li> Property name: solace.messaging.publisher.back-pressure.strategy </li>
	 *     <li> Property value: BUFFER_WAIT_WHEN_FULL </li>
	 *     <li> Property name: solace.messaging.publisher.back-pressure.buffer-capacity </li>
	 * </ul>
	 *
	 * @param bufferCapacity buffer capacity, at least 1 when the publisher is built
	 * @return this builder for further configuration of the publisher
	 * @throws IllegalArgumentException when a negative value is passed
	 */
	@Override
	DirectMessagePublisherBuilder onBackPressureWait(int bufferCapacity);

	/**
	 * Builds a publisher, <b>not</b> started.
	 *
	 * @return a new publisher
	 * @throws PubSubPlusClientException if creation failed
	 * @throws IllegalArgumentException  if the configuration is not valid
	 */
	DirectMessagePublisher build()
			throws PubSubPlusClientException;

	/**
	 * Internal publisher builder implementation.
	 * <p>
	 * see {@link MessagingService}
	 */
	@Internal
	@ProviderType
	class DirectMessagePublisherBuilderImpl extends AbstractConfigurableBuilder implements
			DirectMessagePublisherBuilder
	{
		/**
		 * Internal view of the service the publisher belongs to.
		 */
		private final MessagingServiceInternalView serviceInternalView;

		/**
		 * Builder of the messages the publisher creates.
		 */
		private final OutboundMessageBuilder messageBuilder;

		/**
		 * Constructor
		 *
		 * @param messageBuilder      builder of outbound messages
		 * @param serviceInternalView the messaging service's internal view
		 * @param sessionUserProperties properties the service was built from, may be null
		 */
		DirectMessagePublisherBuilderImpl(final OutboundMessageBuilder messageBuilder,
				final MessagingServiceInternalView serviceInternalView, final Properties sessionUserProperties)
		{
			super(serviceInternalView.getActiveProfile());
			this.messageBuilder = messageBuilder;
			this.serviceInternalView = serviceInternalView;
			// The service properties come first, so any call on this builder overrides them.
			if (sessionUserProperties != null)
			{
				fromProperties(sessionUserProperties);
			}
		}

		@Override
		public DirectMessagePublisherBuilder fromProperties(final Properties configuration)
				throws IllegalArgumentException
		{
			this.configProviders.add(PublisherPropertiesConfigurationProvider.of(configuration));
			return this;
		}

		@Override
		public DirectMessagePublisherBuilder onBackPressureReject(final int bufferCapacity)
		{
			this.configProviders.add(PublisherBackPressureConfigurationProvider.bufferAndReject(bufferCapacity));
			return this;
		}

		@Override
		public DirectMessagePublisherBuilder onBackPressureElastic()
		{
			this.configProviders.add(PublisherBackPressureConfigurationProvider.elastic());
			return this;
		}

		@Override
		public DirectMessagePublisherBuilder onBackPressureWait(final int bufferCapacity)
		{
			this.configProviders.add(PublisherBackPressureConfigurationProvider.bufferAndWait(bufferCapacity));
			return this;
		}

		@Override
		public DirectMessagePublisher build()
				throws PubSubPlusClientException
		{
			return new DirectMessagePublisherImpl(serviceInternalView, composeConfiguration(), messageBuilder);
		}

		/**
		 * A back-pressure strategy must be present and known; the buffered strategies need an
		 * integer capacity of at least 1.
		 */
		@Override
		void validate(final TypedProperties properties) throws IllegalArgumentException
		{
			final String bpStrategy = properties.getProperty("solace.messaging.publisher.back-pressure.strategy");
			Validation.nullOrEmptyIllegal(bpStrategy, "Back-pressure strategy settings are missing");
			switch (bpStrategy)
			{
			case "BUFFER_REJECT_WHEN_FULL":
			case "BUFFER_WAIT_WHEN_FULL":
				final Integer capacity;
				try
				{
					capacity = properties.getIntegerProperty("solace.messaging.publisher.back-pressure.buffer-capacity");
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException("Missing or illegal buffer capacity");
				}
				Validation.nullIllegal(capacity, "Missing or illegal buffer capacity");
				Validation.smallerThanNumbersIllegal(1, capacity, String.format("Buffer capacity %d is less than 1", capacity));
				break;
			case "ELASTIC":
				break;
			default:
				throw new IllegalArgumentException(String.format("Unknown back-pressure strategy: %s", bpStrategy));
			}
		}

		@Override
		TypedProperties createDefaultConfiguration()
		{
			// The factory returns a fresh snapshot of the defaults on every call.
			return activeProfile.getConfigurationObjectFactory().createDirectPublisherConfiguration().getConfiguration();
		}
	}
}
