package com.jalverex.messaging;

import com.jalverex.messaging.config.MessageAcknowledgementConfiguration;
import com.jalverex.messaging.config.MessageReplayConfiguration;
import com.jalverex.messaging.config.MissingResourcesCreationConfiguration;
import com.jalverex.messaging.config.ReceiverActivationPassivationConfiguration;
import com.jalverex.messaging.config.ReplayStrategy;
import com.jalverex.messaging.config.provider.ReceiverActivationPassivationConfigurationProvider;
import com.jalverex.messaging.config.provider.ReceiverAutoAckConfigurationProvider;
import com.jalverex.messaging.config.provider.ReceiverMessageReplayConfigurationProvider;
import com.jalverex.messaging.config.provider.ReceiverMessageSelectorConfigurationProvider;
import com.jalverex.messaging.config.provider.ReceiverMissingResourcesCreationConfigurationProvider;
import com.jalverex.messaging.config.provider.ReceiverPropertiesConfigurationProvider;
import com.jalverex.messaging.receiver.PersistentMessageReceiver;
import com.jalverex.messaging.receiver.PersistentMessageReceiverImpl;
import com.jalverex.messaging.resources.CachedTopicSubscription;
import com.jalverex.messaging.resources.Queue;
import com.jalverex.messaging.resources.TopicSubscription;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.solacesystems.jcsmp.impl.ReplicationGroupMessageIdImpl;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.annotation.versioning.ProviderType;

/**
 * {@code PersistentMessageReceiverBuilder} instances are used to specify builder API for
 * {@link PersistentMessageReceiver} objects served by
 * {@link PersistentMessagePublisher} handling
 * messages delivered by guaranteed services supported by event broker appliance.
 */
@ProviderType
public interface PersistentMessageReceiverBuilder extends MessageReceiverBuilder,
		ReceiverActivationPassivationConfiguration, MessageAcknowledgementConfiguration, MessageReplayConfiguration,
		MissingResourcesCreationConfiguration
{
	/**
	 * These overrides narrow the return type so chained calls keep the persistent receiver builder
	 * type.
	 */
	@Override
	PersistentMessageReceiverBuilder withSubscriptions(final TopicSubscription... subscriptions);

	@Override
	PersistentMessageReceiverBuilder fromProperties(final Properties configuration);

	@Override
	PersistentMessageReceiverBuilder withMissingResourcesCreationStrategy(final MissingResourcesCreationStrategy
			strategy);

	@Override
	PersistentMessageReceiverBuilder withActivationPassivationSupport(
			final ReceiverStateChangeListener receiverStateChangeListener);

	@Override
	PersistentMessageReceiverBuilder withMessageAutoAcknowledgement();

	@Override
	PersistentMessageReceiverBuilder withMessageClientAcknowledgement();

	@Override
	PersistentMessageReceiverBuilder withRequiredMessageClientOutcomeOperationSupport(final Outcome... requiredOutcomes);

	@Override
	PersistentMessageReceiverBuilder withMessageReplay(final ReplayStrategy replayStrategy);

	/**
	 * Allows receiving messages that match certain criteria applied on message headers.
	 * Basically you can filter received messages by specifying selection expression.
	 *
	 * <p> Example messages that will be delivered to the receiver for expression:
	 * <ul>
	 * <li> "Recipient = 'John'", "Recipient = 'John' OR Sender = 'Ann'", "Sender = 'Ann-Marie'" (case insensitive),
	 * </li>
	 * <li> "Recipient = 'John' AND Age = 30", "Status = 'hungry' AND Urgency = true",  </li>
	 * <li> "Size > 5 AND Size < 8", "Color = 'blue' AND NOT(Age > 100)"  </li>
	 * <li> "JMSCorrelationId = 'workerB'" (or "CorrelationId = 'workerB'", object is set Correlation Id )</li>
	 * <li> "JMSDeliveryMode = 'PERSISTENT'" (or "DeliveryMode = 'PERSISTENT'", object is set Persistence Delivery
	 * Mode)</li>
	 * <li> "JMSDeliveryMode = 'NON_PERSISTENT'" (or "DeliveryMode = 'NON_PERSISTENT'", object is set Persistence
	 * Delivery Mode)</li>
	 * </ul>
	 *
	 * <p>"Apostrophe" has the (escape) character for the apostrophe (' -> ").
	 * <ul>
	 *   <li>"Recipient = 'John''s ID'" -> "John's ID"</li>
	 *   <li>"Recipient = 'John''''s ID'" -> "John''s ID"</li>
	 *   <li>"Recipient = 'Ann''''s ''so-called'' ID'" -> "Ann''s 'so-called' ID"</li>
	 * </ul>
	 *
	 * <p>The result will be the same if "" used instead of '
	 * <ul>
	 * <li>"Recipient = ""John""" -> "John"</li>
	 * <li>"Recipient = ""John""'s ID""" -> "John's ID"</li>
	 * <li>"Recipient = ""John""''s ID""" -> "John''s ID"</li>
	 * </ul>
	 *
	 * <p> Example messages that won't be delivered to the receiver:
	 * <ul>
	 * <li> "Recipient = 'John'", if the property Recipient has the value "Ann" or doesn't exists  </li>
	 * <li> "Size > 10", if the property Size has the value 8 </li>
	 * <li> "JMSDeliveryMode = 'NON_PERSISTENT'", if the message is Persistent</li>
	 * </ul>
	 *
	 * <p> For a empty or  null expression, the receiver will be accepted all messages delivered to the subscribed
	 * topics or bound queues.
	 *
	 * <p> PubSub+ Event Broker supports for filter messages based on a SQL92 syntax:
	 * <ul>
	 *   <li> Arithmetic:  +, -, *, /</li>
	 *   <li> Logic: AND (&), OR(|), NULL support</li>
	 *   <li> Comparison operators: =(==), <></li>
	 *   <li> Numeric comparison: <, >, <=, >=, BETWEEN</li>
	 *   <li> String comparison: IN('String1', 'string2', ..)</li>
	 *   <li> Literals: decimal and exponential</li>
	 *   <li> Boolean values: TRUE and FALSE keywords</li>
	 *   <li> NOT operator and usage of the parentheses</li>
	 * </ul>
	 *
	 * @param selectorQueryExpression the selector query expression to filter the received messages.
	 * @return persistent message receiver builder
	 */
	PersistentMessageReceiverBuilder withMessageSelector(String selectorQueryExpression);

	/**
	 * Registers message receiver to supply messages keeping responsibility to free resources CPU, memory or data
	 * communication channels. Event-broker can reject attempt of creating receiver instance or event broker or
	 * connection to event broker can become not responding or stop working where application logic development by
	 * developers should consider handling {@code PubSubPlusClientException} exception by catching it or declaring
	 * thrown by operations. Service messaging close operation closes session with event broker of related object
	 * which with reference to immediate tear-down parameter closes internal session, not passed to developer.
	 * <p>
	 * <b>Not supported queue selectors at runtime</b> by queues or messages closing down communication and receiver.
	 * As an outcome of the build instance a receiver is requested not to start meaning session
	 * containing receiver should
	 * be started to deliver messages to application callbacks or queried messages.
	 * <p>
	 * Managing receiver registered to handle message delivery (queried fetching or back pressure notification)
	 * should use receiver object managing API with immediate or normal parameter of tear-down closes receiving
	 * messages from queue action on receiver specified by endpoint got passed as an argument.
	 * <p>
	 * Build actions on start and terminate receiver can throw {@link PubSubPlusClientException}
	 * <p>
	 * <b>RECEIVER REASON BUILDER</b>: receiver multiplexing messages delivery to clients with same group
	 * name or reasons described in {@link MessageReceiverBuilder} produces unique receiver building instance each time
	 * {@link #build(Queue)} method is called.
	 *
	 * <p>
	 * <b>Not Reachable Events Broker exception</b>: message receiving session in active state produces and enqueue
	 * every message to
	 * messaging engine. When event broker becomes not reachable all message send requests with positive delivery
	 * confirmation mode fail. Aggregating message buffering (accumulating them in volatile memory of application)
	 * does not help.
	 * Events with error broker not reachable causes are stored in failure operations statistics queue of properties
	 * object connected with messaging service.
	 * <p><b>
	 * This method configures properties of {@code active profile}
	 * </b><p>The method configures {@code active profile} configuration carried by messaging service.
	 * <p>
	 * <p>
	 * @param queue queue this receiver fetch messages from.
	 * @return receiver binds a message receiver with queue to supply message
	 * @throws PubSubPlusClientException reporting runtime or connectivity issues provided with exception cause
	 */
	//Queue rather or Endpoint
	PersistentMessageReceiver build(Queue queue) throws PubSubPlusClientException;

	/**
	 * Persistent message receiver builder implementation receiver constructing mains parameters specifying receiver
	 * for
	 * queue given as an argument:
	 * <ul>
	 * <li> set of topics to subscribe queue {@link #withSubscriptions(TopicSubscription...)}</li>
	 * <li> {@link #withMissingResourcesCreationStrategy(MissingResourcesCreationStrategy)}</li>
	 * <li> acknowledge algorithm (acknowledgement mode), message delivery application finalization strategy
	 * {@link #withMessageAutoAcknowledgement()} or {@link #withMessageClientAcknowledgement()}</li>
	 * <li> Subscribe notification state of receiver object {@link PersistentMessageReceiver#start()}
	 * (by default state of receiver object instance constructed by builder is inactive or can be set to active
	 * state by {@link ReceiverActivationPassivationConfiguration} settings</li>
	 * <li>queue parameter of {@link #build(Queue)} and above all</li>
	 * <li>on-demand property settings like messages receiving and error recovering timeouts or internal buffers
	 * capacity</li>
	 * <li>replay strategy</li>
	 * <li>message selector</li>
	 * </ul>
	 *
	 * <p>
	 * <ul><b>ACTIVATION</b> state of the receiver implemented as subscriber gives possibility to
	 * <li>programmatically
	 * set the active configuration running application mode between 'ACTIVATE' and 'PASSIVATE' to ensure not potential
	 * duplicates of messages (the same application clustered replica or two application configured to consume from
	 * same
	 * persistence resource manifest duplicated (faulty) messages in the messaging system.</li>
	 *
	 * <p><b>
	 * This method configures properties object carried by {@code active profile}
	 * </b><p>The method configures {@code active profile}.
	 * <ul>
	 * <li> Property name: solace.messaging.receiver.persistent.activation.strategy </li>
	 * <li> Property value: 'ACTIVATE' or 'PASSIVATE' </li>
	 * </ul>
	 * </li>
	 * </ul>
	 *
	 * <p>
	 * <bt><b>RECEIVER MISSING RESOURCE FILLING MODE</b> defined by {@link MissingResourcesCreationStrategy}
	 * has to be set up depending on requested delivery semantic specific for application. Developer can wish
	 * application to run without endpoint creation and configuration permissions granted by configuration
	 * provisioning agent practicing automatic endpoints provisioning process needed for application to work.
	 *
	 * <p><b>
	 * This method configures properties object carried by {@code active profile}
	 * </b><p>The method configures {@code active profile}.
	 * <ul>
	 * <li> Property name: solace.messaging.receiver.persistent.endpoint.missing-strategy </li>
	 * <li> Property value: {@code CREATE_ON_START} or {@code NONE} </li>
	 * </ul>
	 * </li>
	 *
	 * <p>
	 * <b>ACKNOWLEDGEMENT</b> -> outcomes
	 * <p>
	 * Solace introduces settlements for acknowledging messages. Settlement enables explicit outcomes of message
	 * processing from application.
	 * <p>
	 * The method settings two configuration properties for receiver.
	 * <ul>
	 * <li> solace.messaging.receiver.persistent.ack.strategy = {@code CLIENT_ACK} or {@code AUTO_ACK} </li>
	 * <li> solace.messaging.receiver.persistent.ack.required-outcomes = outcomes </li>
	 * </ul>
	 * <p>
	 * Accepted means that the client should NOT deliver the same message again to consume,
	 * whether the consume is successful or not. This is a final settlement. If a developer wishes to see the message
	 * again, the message must be specifically sent again by the producer.
	 * <p>
	 * Failed means that the delivery of the message was not successful for some reason. The client should retry
	 * delivery of the message after the Redelivery Delay has expired. After it has been redelivered Max Redelivery
	 * times and still not been successful then the outcome becomes whatever value is set in the Reject messages
	 * dead_message_queue specified endpoint. This decides if the message is available to re-deliver on a queue,
	 * dropped, or stored in the destination endpoint.
	 * <p>
	 * Rejected means that the message is malformed and will never be delivered
	 * successfully (or that an incorrect selector was specified, or the message was otherwise “unprocessable”).
	 * So it preempts any redelivery attempts and will go directly to wherever the dead message configured to go.
	 *
	 * <p><b>
	 * This method configures properties object carried by {@code active profile}
	 * </b><p>The method configures {@code active profile}.
	 * <ul>
	 * <li> Property name: solace.messaging.receiver.persistent.required-message-outcome-support </li>
	 * <li> Property value: {@code list of supported outcomes} </li>
	 * </ul>
	 * </li>
	 *
	 * <p>
	 * <ul><b>REPLAY TRIGGERING</b>
	 *
	 * <p>
	 * Replay triggers replaying messages to replay log owner queue bound to receiver.
	 * Replay strategy defined by {@link ReplayStrategy}
	 *
	 * <p><b>
	 * This method configures properties object carried by {@code active profile}
	 * </b><p>The method configures {@code active profile}.
	 * <ul>
	 * <li> Property name: solace.messaging.receiver.persistent.replay.strategy </li>
	 * <li> Property value: {@code replay triggering values } </li>
	 * </ul>
	 * </li>
	 * </ul>
	 *
	 * <p>
	 * <bt>readiness verification</bt> is operation checking existence of all entities needed by receiver to work.
	 * When {@link #build} is called and in-strategy not used then synchronous existence checking is verified.
	 *
	 * <p><b>
	 * This method configures properties object carried by {@code active profile}
	 * </b><p>The method configures {@code active profile}.
	 * <ul>
	 * <li> Property name: solace.messaging.receiver.persistent.readiness-check.strategy </li>
	 * <li> Property value: {@code IN} or {@code ON} </li>
	 * </ul>
	 * </li>
	 * </ul>
	 *
	 * <p><b>
	 * This method is running within invocation operation context of current session if it signed to vertical
	 * of replication-maintenance of readiness verification or not signed to horizontal multiplying receivers
	 * dispatching messages to destination queue or all clients connected to local and replicated
	 * node current messaging service is connected with.
	 * </b>
	 *
	 * <pre>
	 * //how about connection fail during execution of build?
	 *  @{code} kk = service
	 *  .persistenceMessageReceiverBuilder()
	 *  .withMissingResourcesCreationStrategy(FAIL_ON_START)
	 *  .build(queue)
	 *  .start();
	 *  ...
	 *  kk.terminate(timeout);
	 * </pre>
	 */
	@Internal
	@ProviderType
	class PersistentMessageReceiverBuilderImpl extends AbstractConfigurableBuilder implements
			PersistentMessageReceiverBuilder
	{
		/**
		 * Messaging service (solace messaging) holding active profile and serving implementation instance
		 * (they hold runtime methods instances).
		 */
		private final MessagingServiceInternalView messagingServiceInternalView;

		/**
		 * Topic subscriptions got bound by {@link #withSubscriptions(TopicSubscription...)}
		 */
		private final List<TopicSubscription> topicSubscriptions;

		/**
		 * Outcomes collected by builder and bound to receiver
		 */
		private final List<Outcome> outcomes;

		/**
		 * Constructor
		 *
		 * @param messagingServiceInternalView solace messaging internal view
		 */
		PersistentMessageReceiverBuilderImpl(final MessagingServiceInternalView messagingServiceInternalView)
		{
			// The base builder is seeded with the service's active profile.
			// createDefaultConfiguration reads it below.
			super(messagingServiceInternalView.getActiveProfile());
			//Mutable array
			topicSubscriptions = new CopyOnWriteArrayList<>();
			// Subscriptions and outcomes live in lists kept on the builder rather than in config
			// providers. The same list objects are handed to every receiver this builder builds.
			outcomes = new CopyOnWriteArrayList<>();
			this.messagingServiceInternalView = messagingServiceInternalView;
		}

		@Override
		public PersistentMessageReceiverBuilder withSubscriptions(final TopicSubscription... subscriptions)
		{
			// Null or empty varargs leave the list unchanged. Repeated calls accumulate, and
			// duplicates are kept because this is a list.
			if (subscriptions != null && subscriptions.length > 0)
			{
				for (final TopicSubscription ts : subscriptions)
				{
					// A null entry is skipped rather than failing the whole call.
					if (ts == null)
					{
						continue;
					}
					topicSubscriptions.add(ts);
				} //FOR
			}
			return this;
		}

		@Override
		public PersistentMessageReceiverBuilder fromProperties(final Properties configuration)
				throws IllegalArgumentException
		{
			//Null ptr operation is NOT APPLICABLE
			configProviders.add(ReceiverPropertiesConfigurationProvider.of(configuration));
			// Appends a provider for the whole Properties object; the values are combined only
			// when build() composes the configuration.
			return this;
		}

		@Override
		public PersistentMessageReceiverBuilder withMissingResourcesCreationStrategy(final
				MissingResourcesCreationStrategy strategy)
		{
			// Only appends a provider. The strategy takes effect when the configuration is
			// composed at build time.
			this.configProviders.add(ReceiverMissingResourcesCreationConfigurationProvider.of(strategy));
			return this;
		}

		@Override
		public PersistentMessageReceiverBuilder withActivationPassivationSupport(
				final ReceiverStateChangeListener receiverStateChangeListener)
		{
			// The listener is carried inside a configuration provider, not kept in a field of this
			// builder.
			configProviders.add(ReceiverActivationPassivationConfigurationProvider.activationPassivationSupport
					(receiverStateChangeListener));
			return this;
		}

		@Override
		public PersistentMessageReceiverBuilder withMessageAutoAcknowledgement()
		{
			// Auto and client acknowledgement each add a provider. validate requires the composed
			// ack strategy to be AUTO_ACK or CLIENT_ACK.
			this.configProviders.add(ReceiverAutoAckConfigurationProvider.autoAck());
			return this;
		}

		@Override
		public PersistentMessageReceiverBuilder withMessageClientAcknowledgement()
		{
			this.configProviders.add(ReceiverAutoAckConfigurationProvider.clientAck());
			return this;
		}

		@Override
		public PersistentMessageReceiverBuilder withRequiredMessageClientOutcomeOperationSupport(
				final Outcome... requiredOutcomes)
		{
			// Same rules as withSubscriptions: null or empty input is a no-op, null entries are
			// skipped, and calls accumulate.
			if (requiredOutcomes != null && requiredOutcomes.length > 0)
			{
				for (final Outcome oc : requiredOutcomes)
				{
					if (oc == null)
					{
						continue;
					}
					outcomes.add(oc);
				}//FOR
			}
			return this;
		}

		@Override
		public PersistentMessageReceiverBuilder withMessageReplay(final ReplayStrategy replayStrategy)
		{
			// Only appends a provider. validate checks the resulting strategy and its parameter
			// once the configuration is composed.
			this.configProviders.add(ReceiverMessageReplayConfigurationProvider.replay(replayStrategy));
			return this;
		}

		@Override
		public PersistentMessageReceiverBuilder withMessageSelector(final String selectorQueryExpression)
		{
			this.configProviders.add(ReceiverMessageSelectorConfigurationProvider.messageSelector(selectorQueryExpression));
			return this;
		}

		@Override
		public PersistentMessageReceiver build(final Queue endpointToConsumeFrom)
		{
			// The configuration is composed before the checks below so they see the final replay
			// strategy. Both checks run before the receiver is created, so a refused build creates
			// nothing.
			final TypedProperties configuration = composeConfiguration();

			//Replay operation method constraints
			final String replay = configuration.getProperty("solace.messaging.receiver.persistent.replay.strategy");
			// Replay is allowed only on a queue that is both durable and exclusive. For example,
			// REPLAY_ALL on a durable, non-exclusive queue is refused. An empty replay value
			// counts as no replay.
			if (replay != null && !replay.isEmpty() && (!endpointToConsumeFrom.isDurable() || !endpointToConsumeFrom
					.isExclusivelyAccessible()))
			{
				throw new IllegalArgumentException("Message replay is not supported on non-durable or non-exclusive " +
						"queues");
			}

			//Cached topic subscriptions not supported on persistent messaging
			topicSubscriptions.forEach(topicSubscription -> {
				// A single cached subscription anywhere in the list fails the whole build. The
				// exception leaves forEach at the first one found.
				if (topicSubscription instanceof CachedTopicSubscription) {
					throw new IllegalArgumentException("Cached topic subscriptions are not supported on persistent " +
							"messaging");
				}
			});

			///////////////////////////////////////////////////////////////////////
			//IMPL NULL REF is NA
			///////////////////////////////////////////////////////////////////////
			return new PersistentMessageReceiverImpl(
					messagingServiceInternalView,
					configuration,
					topicSubscriptions,
					outcomes,
					endpointToConsumeFrom
			);
		}

		/**
		 * Replay is optional, but when it is set each strategy needs its own parameter. The ack
		 * strategy is always checked.
		 */
		@Override
		void validate(final TypedProperties properties) throws IllegalArgumentException
		{
			final String replayStrategy = properties.getProperty("solace.messaging.receiver.persistent.replay.strategy");
			if (replayStrategy != null)
			{
				switch (replayStrategy)
				{
				case "REPLAY_TIME_BASED":
					// The start time must be a non-null ZonedDateTime. A value of another type
					// fails the cast, and both that and the null case end as "Missing or illegal
					// replay time point".
					try
					{
						//Exception captured by catch
						final ZonedDateTime replayTime = (ZonedDateTime) properties.getObjectProperty(
								"solace.messaging.receiver.persistent.replay.timebased-start-time");
						if (replayTime == null)
						{
							throw new IllegalArgumentException("Missing replay time point");
						}
					}
					catch (Exception e)
					{
						throw new IllegalArgumentException("Missing or illegal replay time point");
					}
					break;
				// Replaying everything needs no parameter.
				case "REPLAY_ALL":
					break;
				// The id string is parsed only to prove it is well formed, and the parsed value is
				// discarded. On failure the parse error is kept as the cause.
				case "REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED":
					try
					{
						//Exception captured by 'catch'
						final String rmidString = properties.getProperty("solace.messaging.receiver.persistent.replay" +
								".replication-group-message-id");
						if (rmidString == null)
						{
							throw new IllegalArgumentException("Missing or illegal ReplicationGroupMessageId");
						}
						//For strategy validation
						ReplicationGroupMessageIdImpl.createReplicationGroupMessageId(rmidString);
					}
					catch (Exception e)
					{
						throw new IllegalArgumentException("Missing or illegal ReplicationGroupMessageId", e);
					}
					break;
				// Strategy names are matched case-sensitively, and anything else is refused.
				default:
					throw new IllegalArgumentException(String.format("Unknown message replay strategy: %s",
							replayStrategy));
				}//SWITCH
			} //REPLAY

			final String ackStrategy = properties.getProperty("solace.messaging.receiver.persistent.ack.strategy");
			// Only these two values pass; any other ack strategy is refused.
			switch (ackStrategy)
			{
			case "AUTO_ACK":
			case "CLIENT_ACK":
				break;
			default:
				throw new IllegalArgumentException(
						String.format("Unknown message acknowledgement strategy: %s", ackStrategy)
				);
			}//SWITCH
		}

		@Override
		TypedProperties createDefaultConfiguration()
		{
			//To keep 'active profile' view of configuration separated
			// object factory provides new collection (snapshot of default properties)
			return activeProfile.getConfigurationObjectFactory()
					.createPersistentReceiverConfiguration().getConfiguration();
		}
	}

}
