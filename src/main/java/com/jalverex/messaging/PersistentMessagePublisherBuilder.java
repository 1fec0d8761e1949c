package com.jalverex.messaging;

import com.jalverex.messaging.config.provider.PublisherAckConfigurationProvider;
import com.jalverex.messaging.config.provider.PublisherBackPressureConfigurationProvider;
import com.jalverex.messaging.config.provider.PublisherPropertiesConfigurationProvider;
import com.jalverex.messaging.publisher.OutboundMessageBuilder;
import com.jalverex.messaging.publisher.PersistentMessagePublisher;
import com.jalverex.messaging.publisher.PersistentMessagePublisherImpl;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.messaging.util.internal.Validation;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * {@code PersistentMessagePublisherBuilder} is basically {@link PersistentMessagePublisher} configurator.
 * It configures and constructs reference to PersistentMessagePublisher allowing developers to send guaranteed messages
 * to topics or queues on the event broker.
 * <p>Mention:
 * <pre>
 * Standard publisher doesn't require publishing acknowledgement support though with the SPE support of event broker
 * it is possible to get receipt confirmation notification from event broker.
 * <p>
 *     <p>Persistent publisher by default try to keep event broker up-to date with messages published to event broker
 *     asynchronously. API published acknowledgement supports acknowledgement correlation
 *     based on {@code Serializable} object returning outcome marked as {@code UNACCEPTED} or {@code FAILED} together
 *     with exception thrown by API and potentially containing more details about event broker failures.
 * <p>
 *     No group messaging is supported by publisher so you can use it to produce messages to topic or queue and
 *     this is it.
 */
@ProviderType
public interface PersistentMessagePublisherBuilder extends MessagePublisherBuilder
{
	/**
	 * With {@code publish acknowledgement wait time} specifies period of time in milliseconds publisher and event
	 * broker is waiting for each other. Publisher waits for event broker acknowledging messages sent.
	 * Once level of confirmation is lower  than {@link #withDeliveryAckWindowSize(int)} ratio acknowledgement
	 * request is sent to event broker and higher lower value of period of time cause risk of messages waiting
	 * for ack confirmation and as a result publisher reporting {@code events broker not reached !} meaning exception
	 * thrown to developer who have to send messages again.
	 * <p>
	 * Setting configuration property programmatically by this API let developer update configuration of
	 * {@code active profile}. All publishers instantiated by {@code MessagingService
	 * .messagePublisherBuilderWithDirectBackPressureStrategy} or
	 * {@code MessagingService.publisherBuilderWithDirectBackPressureStrategy} with this builder used will be affected
	 * and use this configuration property.
	 *
	 * @param timeout positive or zero value meaning waiting time in milliseconds. Processing unit (thread) calling
	 * publisher and asynchronously waiting for end of provided waiting until timeout occurs can by interrupted when
	 * level of not confirmed messages reached {@link #withDeliveryAckWindowSize(int)}.
	 * @return this builder for further configuration of the publisher
	 * @throws IllegalArgumentException when negative value passed
	 */
	PersistentMessagePublisherBuilder withDeliveryAckTimeout(int timeout)
			throws IllegalArgumentException;

	/**
	 * Specifies level of not confirmed messages publisher unlocks asynchronous processing and with
	 * {@link #withDeliveryAckTimeout(int)} causes (if reached) execution of publisher flush action asynchronously
	 * interrupting timeout period of time.
	 * <p>
	 * Setting configuration property programmatically by this API let developer update configuration of
	 * {@code active profile}. All publishers instantiated by {@code MessagingService
	 * .messagePublisherBuilderWithDirectBackPressureStrategy} or
	 * {@code MessagingService.publisherBuilderWithDirectBackPressureStrategy} with this builder used will be affected
	 * and use this configuration property.
	 *
	 * @param size positive or zero value meaning maximum level of not confirmed delivered messages
	 * @return this builder
	 * @throws IllegalArgumentException when negative value passed
	 */
	PersistentMessagePublisherBuilder withDeliveryAckWindowSize(int size)
			throws IllegalArgumentException;

	/**
	 * Configures publisher with configuration properties specified by {@code configuration} provider.
	 * <p>
	 * @param configuration implementation of properties interface compounding configuration parameters for publisher.
	 *                      If builder got property not supported by publisher, then this property is ignored.
	 * @throws IllegalArgumentException if {@code configuration} is null.
	 * @return this builder for further configuration of the publisher
	 */
	@Override
	PersistentMessagePublisherBuilder fromProperties(Properties configuration);

	/**
	 * Sets buffered fixed back pressure strategy which initialize buffer with maximum capacity defined as a number of
	 * messages buffer can carry. Then attempt of publishing action when buffer is full (100%) does reject publishing
	 * meaning {@code onBackPressure} notification. Message (or batch of messages) rejected can be sent to event broker
	 * later once capacity level is decreased comparing to maximum buffer capacity.
	 * <p>
	 * Back pressure strategy settings applies to all messages publisher is trying to send including
	 * {@link PersistentMessagePublisher}
	 * which could generate back pressure notification only when buffer full or out publishing.
	 * <p>
	 * Back pressure strategies supported by this version of API including
	 * {@link #onBackPressureWait(int)} based on buffering and blocking publishing of messages, meaning
	 * processing unit (thread) hang on call waiting for buffer capacity decrement.
	 * <p>
	 * <p><b>
	 * This method configures properties object carried by {@code active profile}
	 * </b><p>The method configures {@code active profile} of messaging service configuration.
	 * <p>
	 * <ul>
	 *     <li> Property name: solace.messaging.publisher.back-pressure.strategy </li>
	 *     <li> Property value: BUFFER_REJECT_WHEN_FULL </li>
	 * </ul>
	 * <p>
	 * <p><b>
	 * This method configures properties object carried by {@code active profile}
	 * </b><p>The method configures {@code active profile} of messaging service configuration.
	 * <p>
	 * <ul>
	 *     <li> Property name: solace.messaging.publisher.back-pressure.buffer-capacity </li>
	 *     <li> Property value: buffer capacity </li>
	 * </ul>
	 * @param bufferCapacity positive or zero value
	 * @return this builder for further configuration of the publisher
	 * @throws IllegalArgumentException when negative value passed
	 */
	@Override
	PersistentMessagePublisherBuilder onBackPressureReject(int bufferCapacity);

	/**
	 * With {@code onBackPressureElasticBuffer()} back pressure strategy is set to unlimited buffer enabling
	 * publisher (publish and publisher flush action) for publishing messages without blocking processing unit with
	 * unlimited (excluding Java heap size and GC cycle limitation) buffering.
	 * <p>
	 * Back pressure strategy settings applies to all messages publisher is trying to send including
	 * {@link DirectMessagePublisher#publish(OutboundMessage, Topic)} message which could generate back pressure
	 * notification only when buffer crossing level of maximum, available Java heap size.
	 * <p>
	 * Back pressure strategies supported by this version of API including
	 * {@link #onBackPressureReject(int)} and
	 * {@link #onBackPressureWait(int)} based on buffering and blocking publishing of messages, meaning
	 * processing unit (thread) hang on call waiting for buffer capacity decrement.
	 * <p>
	 * Developer using elastic buffering should remember to free published messages holding reference to them after
	 * they have been successfully published.
	 * <p><b>
	 * This method configures properties object carried by {@code active profile}
	 * </b><p>The method configures {@code active profile}.
	 * <p>
	 * <ul>
	 *     <li> Property name: solace.messaging.publisher.back-pressure.strategy </li>
	 *     <li> Property value: ELASTIC </li>
	 * </ul>
	 * @return this builder for further configuration of the publisher
	 */
	@Override
	PersistentMessagePublisherBuilder onBackPressureElastic();

	/**
	 * Sets back pressure strategy supported by this version of API including
	 * {@link #onBackPressureReject(int)} and
	 * {@link #onBackPressureElastic()},
	 * and above based on buffering and blocking publishing of messages, meaning processing unit (thread) hang on call
	 * waiting for buffer capacity decrement.
	 * <p>
	 * Back pressure strategy settings applies to all messages publisher is trying to send including
	 * {@link PersistentMessagePublisher}
	 * which could generate back pressure notification only when buffer full or out publishing.
	 * Message (or batch of messages) rejected can be sent to event broker later once capacity level is decreased
	 * comparing to maximum buffer capacity.
	 * <p><b>
	 * This method configures properties object carried by {@code active profile}
	 * </b><p>The method configures {@code active profile}.
	 * <p>
	 * <ul>
	 *     <li> Property name: solace.messaging.publisher.back-pressure.strategy </li>
	 *     <li> Property value: BUFFER_WAIT_WHEN_FULL </li>
	 * </ul>
	 * <p>
	 * <p><b>
	 * This method configures properties object carried by {@code active profile}
	 * </b><p>The method configures {@code active profile}.
	 * <p>
	 * <ul>
	 *     <li> Property name: solace.messaging.publisher.back-pressure.buffer-capacity </li>
	 *     <li> Property value: buffer capacity </li>
	 * </ul>
	 * @param bufferCapacity positive or zero value
	 * @return this builder for further configuration of the publisher
	 * @throws IllegalArgumentException when negative value passed
	 */
	@Override
	PersistentMessagePublisherBuilder onBackPressureWait(int bufferCapacity);

	/**
	 * Builds publisher <b>but not</b> starting it and once started it should be closed to free and
	 * return all object references and closing sessions (tearDown) with messaging service reference got from when
	 * object passed to {@code publisherBuilder} method.
	 * <pre>
	 *  final {@link PersistentMessagePublisher} publisher = service
	 *  .publisherBuilderWithDirectBackPressureStrategy()
	 *  .build();
	 * 		...
	 * 	  publisher.terminate();//free published objects and session (tearDown).
	 * </pre>
	 *
	 * @return reference to publisher
	 * @throws PubSubPlusClientException if creation failed
	 */
	PersistentMessagePublisher build()
			throws PubSubPlusClientException;

	/**
	 * Internal publisher builder implementation.
	 * <p>
	 * see {@link MessagingService}
	 */
	@Internal
	@ProviderType
	class PersistentMessagePublisherBuilderImpl extends AbstractConfigurableBuilder implements
			PersistentMessagePublisherBuilder
	{
		/**
		 * Service holding active profile holding configuration and internal API holding reference to suitable
		 * implementation relaying on service class.
		 */
		private final MessagingServiceInternalView serviceInternalView;

		/**
		 * Builder delivering strategy for messages sent by publisher.
		 */
		private final OutboundMessageBuilder messageBuilder;

		/**
		 * Constructor
		 *
		 * @param serviceInternalView solace messaging internal view
		 */
		PersistentMessagePublisherBuilderImpl(final OutboundMessageBuilder messageBuilder,
				final MessagingServiceInternalView serviceInternalView, final Properties sessionUserProperties)
		{
			// The base builder is seeded with the service's active profile.
			// createDefaultConfiguration reads it below.
			super(serviceInternalView.getActiveProfile());
			this.messageBuilder = messageBuilder;
			this.serviceInternalView = serviceInternalView;
			// Session user properties are registered only when non-null. They become the first
			// provider, added before any call the caller makes on this builder.
			if (sessionUserProperties != null)
			{
				fromProperties(sessionUserProperties);
			}
		}

		/**
		 * Each configuring call only appends a provider; nothing is combined until build()
		 * composes the configuration. Calling the same method twice adds two providers.
		 */
		@Override
		public PersistentMessagePublisherBuilder withDeliveryAckTimeout(final int timeout)
		{
			////////////////////////////////////////////////////////////
			// Null pointer operation is not applicable
			////////////////////////////////////////////////////////////
			this.configProviders.add(PublisherAckConfigurationProvider.deliveryAckTimeout(timeout));
			////////////////////////////////////////////////////////////
			return this;
		}

		@Override
		public PersistentMessagePublisherBuilder withDeliveryAckWindowSize(final int size)
		{
			////////////////////////////////////////////////////////////
			// Null pointer operation is not applicable
			////////////////////////////////////////////////////////////
			this.configProviders.add(PublisherAckConfigurationProvider.deliveryAckWindowSize(size));
			////////////////////////////////////////////////////////////
			return this;
		}

		/**
		 * The whole Properties object is wrapped in one provider. Keys this publisher does not
		 * know are ignored, as the interface contract states.
		 */
		@Override
		public PersistentMessagePublisherBuilder fromProperties(final Properties configuration)
				throws IllegalArgumentException
		{
			////////////////////////////////////////////////////////////
			// Null pointer operation is not applicable
			////////////////////////////////////////////////////////////
			this.configProviders.add(PublisherPropertiesConfigurationProvider
					.of(configuration));
			////////////////////////////////////////////////////////////
			return this;
		}

		/**
		 * Strategy and capacity go in as one provider. validate below checks that buffered
		 * strategies carry a capacity of zero or more.
		 */
		@Override
		public PersistentMessagePublisherBuilder onBackPressureReject(final int bufferCapacity)
		{
			////////////////////////////////////////////////////////////
			// Null pointer operation is not applicable
			////////////////////////////////////////////////////////////
			this.configProviders.add(PublisherBackPressureConfigurationProvider
					.bufferAndReject(bufferCapacity));
			////////////////////////////////////////////////////////////
			return this;
		}

		/**
		 * The elastic strategy carries no capacity, and validate does not read one for it.
		 */
		@Override
		public PersistentMessagePublisherBuilder onBackPressureElastic()
		{
			////////////////////////////////////////////////////////////
			// Null pointer operation is not applicable
			////////////////////////////////////////////////////////////
			this.configProviders.add(PublisherBackPressureConfigurationProvider
					.elastic());
			////////////////////////////////////////////////////////////
			return this;
		}

		/**
		 * Same shape as the reject strategy: one provider holding strategy and capacity, checked
		 * by the same buffered-strategy rule in validate.
		 */
		@Override
		public PersistentMessagePublisherBuilder onBackPressureWait(final int bufferCapacity)
		{
			////////////////////////////////////////////////////////////
			// Null pointer operation is not applicable
			////////////////////////////////////////////////////////////
			this.configProviders.add(PublisherBackPressureConfigurationProvider
					.bufferAndWait(bufferCapacity));
			////////////////////////////////////////////////////////////
			return this;
		}

		/**
		 * Each call composes the configuration again and returns a new publisher instance. The
		 * publisher receives the shared outbound message builder.
		 */
		@Override
		public PersistentMessagePublisher build()
				throws PubSubPlusClientException
		{
			////////////////////////////////////////////////////////////
			// Null pointer operation is not applicable
			////////////////////////////////////////////////////////////
			return new PersistentMessagePublisherImpl(serviceInternalView, composeConfiguration(), messageBuilder);
		}

		/**
		 * Rules for the composed publisher properties. A back-pressure strategy must be present
		 * and known, and the two buffered strategies need a capacity of zero or more.
		 */
		@Override
		void validate(final TypedProperties properties) throws IllegalArgumentException
		{
			final String bpStrategy = properties.getProperty("solace.messaging.publisher.back-pressure.strategy");
			// Refuses a missing or empty strategy before the string switch, which would throw on
			// null.
			Validation.nullOrEmptyIllegal(bpStrategy, "Back-pressure strategy settings are missing");
			switch (bpStrategy)
			{
			// Both buffered strategies share the capacity rule, so the first case falls through.
			case "BUFFER_REJECT_WHEN_FULL":
			case "BUFFER_WAIT_WHEN_FULL":
				// Anything thrown while reading the capacity is replaced by the catch below with
				// one generic message. That includes the negative-capacity error just below.
				try
				{
					//Exception captured by catch
					final int capacity = properties.getIntegerProperty("solace.messaging.publisher.back-pressure" +
							".buffer-capacity");
					// Zero passes and only negatives fail: 0 is accepted, -1 is refused.
					if (capacity < 0)
					{
						throw new IllegalArgumentException(String.format("Negative buffer capacity %d", capacity));
					}
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException("Missing or illegal buffer capacity");
				}
				break;
			// The elastic strategy has no capacity, so none is read or checked.
			case "ELASTIC":
				break;
			// Any other value is refused. The string switch is case-sensitive, so "elastic" fails
			// while "ELASTIC" passes.
			default:
				throw new IllegalArgumentException(String.format("Unknown back-pressure strategy: %s", bpStrategy));
			}
		}

		@Override
		TypedProperties createDefaultConfiguration()
		{
			//To keep 'active profile' view of configuration separated
			// object factory provides new collection (snapshot of default properties)
			return activeProfile.getConfigurationObjectFactory().
					createPersistentPublisherConfiguration().getConfiguration();
		}
	}
}
