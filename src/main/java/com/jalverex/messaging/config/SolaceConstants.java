package com.jalverex.messaging.config;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Interface that defines constants that can be used to configure the client runtime while not removing/breaking
 * client level feature parity. One example of this is using the setter methods on the service builder.
 */
@ProviderType
public interface SolaceConstants
{
	/**
	 * Constants defined to aid with peeking at, and modifying, message user properties that have special meaning
	 * to the broker.
	 */
	@ProviderType
    interface MessageUserPropertyConstants {
		/**
		 * <p>
		 * The JMS "JMSXGroupID" common user property is a constant, but special message
		 * property that fulfills the role of a message queue partition key.
		 * <p>
		 * This constant is a String "JMSXGroupID".
		 */
		String QUEUE_PARTITION_KEY = "JMSXGroupID";
	}

	/**
	 * Constants related to the properties used to configure persistent and non-persistent message receiver instances
	 * through "setProperty(String propertyName, String propertyValue)" interfaces.
	 */
	@ProviderType
	interface ReceiverConstants
	{
		/**
		 * Property value that manages the response to missing resources when the persistent receiver
		 * switches to a started/ready state.
		 * <p>
		 * This constant is a String "DO_NOT_CREATE".
		 */
		String PERSISTENT_RECEIVER_DO_NOT_CREATE_MISSING_RESOURCES = "DO_NOT_CREATE";

		/**
		 * Property value that manages the response to missing resources when the persistent receiver
		 * switches to a started/ready state.
		 * <p>
		 * This constant is a String "CREATE_ON_START".
		 */
		String PERSISTENT_RECEIVER_CREATE_ON_START_MISSING_RESOURCES = "CREATE_ON_START";

		/**
		 * Property value that configures that the persistent receiver will automatically acknowledge all inbound
		 * persistent messages it receives.
		 * <p>
		 * This constant is a String "AUTO_ACK".
		 */
		String PERSISTENT_RECEIVER_AUTO_ACK = "AUTO_ACK";

		/**
		 * Property value that configures that the persistent receiver will not automatically acknowledge all inbound
		 * persistent messages it receives. Each message will need to be acknowledged using a client acknowledge
		 * method call.
		 * <p>
		 * This constant is a String "CLIENT_ACK".
		 */
		String PERSISTENT_RECEIVER_CLIENT_ACK = "CLIENT_ACK";

		/**
		 * Property value that controls the replay of all messages, starting at the beginning.
		 * <p>
		 * This constant is a String "REPLAY_ALL".
		 * This constant property may be used exclusively if only one of: {@link ReceiverConstants#PERSISTENT_REPLAY_ALL},
		 * {@link ReceiverConstants#PERSISTENT_REPLAY_TIME_BASED} or {@link ReceiverConstants#PERSISTENT_REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED} is set.
		 */
		String PERSISTENT_REPLAY_ALL = "REPLAY_ALL";

		/**
		 * Property value that controls the replay of messages starting at a given time point.
		 * <p>
		 * This constant is a String "REPLAY_TIME_BASED".
		 * This constant property may be used exclusively if only one of: {@link ReceiverConstants#PERSISTENT_REPLAY_ALL},
		 * {@link ReceiverConstants#PERSISTENT_REPLAY_TIME_BASED} or {@link ReceiverConstants#PERSISTENT_REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED} is set.
		 */
		String PERSISTENT_REPLAY_TIME_BASED = "REPLAY_TIME_BASED";

		/**
		 * Property value that controls the replay of messages starting at a given replication group message id.
		 * <p>
		 * This constant is a String "REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED".
		 * This constant property may be used exclusively if only one of: {@link ReceiverConstants#PERSISTENT_REPLAY_ALL},
		 * {@link ReceiverConstants#PERSISTENT_REPLAY_TIME_BASED} or {@link ReceiverConstants#PERSISTENT_REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED} is set.
		 */
		String PERSISTENT_REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED = "REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED";

		/**
		 * Property value that configures that the message receiver may buffer any amount of inbound
		 * messages without any back pressure being enforced.
		 * <p>
		 * This constant is a String "ELASTIC".
		 * This constant property may be used exclusively if only one of: {@link ReceiverConstants#RECEIVER_BACK_PRESSURE_STRATEGY_ELASTIC},
		 * {@link ReceiverConstants#RECEIVER_BACK_PRESSURE_STRATEGY_DROP_LATEST} or {@link ReceiverConstants#RECEIVER_BACK_PRESSURE_STRATEGY_DROP_OLDEST} is set.
		 */
		String RECEIVER_BACK_PRESSURE_STRATEGY_ELASTIC = "ELASTIC";

		/**
		 * Property value that configures that the message receiver may buffer inbound messages up to a
		 * buffer limit and rejects new messages that are being received once the buffer is exhausted.
		 * <p>
		 * This constant is a String "BUFFER_DROP_LATEST_WHEN_FULL".
		 * This constant property may be used exclusively if only one of: {@link ReceiverConstants#RECEIVER_BACK_PRESSURE_STRATEGY_ELASTIC},
		 * {@link ReceiverConstants#RECEIVER_BACK_PRESSURE_STRATEGY_DROP_LATEST} or {@link ReceiverConstants#RECEIVER_BACK_PRESSURE_STRATEGY_DROP_OLDEST} is set.
		 */
		String RECEIVER_BACK_PRESSURE_STRATEGY_DROP_LATEST = "BUFFER_DROP_LATEST_WHEN_FULL";

		/**
		 * Property value that configures that the message receiver may buffer inbound messages up to a
		 * buffer limit and removes older messages as new ones are received once the buffer is exhausted.
		 * <p>
		 * This constant is a String "BUFFER_DROP_OLDEST_WHEN_FULL".
		 * This constant property may be used exclusively if only one of: {@link ReceiverConstants#RECEIVER_BACK_PRESSURE_STRATEGY_ELASTIC},
		 * {@link ReceiverConstants#RECEIVER_BACK_PRESSURE_STRATEGY_DROP_LATEST} or {@link ReceiverConstants#RECEIVER_BACK_PRESSURE_STRATEGY_DROP_OLDEST} is set.
		 */
		String RECEIVER_BACK_PRESSURE_STRATEGY_DROP_OLDEST = "BUFFER_DROP_OLDEST_WHEN_FULL";

	}

	/**
	 * Constants related to the properties used to configure publisher behaviour before a publisher instances is built
	 * through "setProperty(String propertyName, String propertyValue)" interfaces.
	 */
	@ProviderType
	interface PublisherConstants
	{
		/**
		 * Property value that configures that the persistent message publisher may buffer any amount of
		 * outbound messages without any back pressure being enforced.
		 * <p>
		 * This constant is a String "ELASTIC".
		 * This constant property may be used exclusively if only one of: {@link PublisherConstants#PUBLISHER_BACK_PRESSURE_STRATEGY_ELASTIC},
		 * {@link PublisherConstants#PUBLISHER_BACK_PRESSURE_STRATEGY_BUFFER_REJECT_WHEN_FULL} or {@link PublisherConstants#PUBLISHER_BACK_PRESSURE_STRATEGY_BUFFER_WAIT_WHEN_FULL}
		 * is set.
		 */
		String PUBLISHER_BACK_PRESSURE_STRATEGY_ELASTIC = "ELASTIC";

		/**
		 * Property value that configures that the message publisher may wait until buffer space becomes available
		 * when trying to enqueue a message on a full buffer.
		 * <p>
		 * This constant is a String "BUFFER_WAIT_WHEN_FULL".
		 * This constant property may be used exclusively if only one of: {@link PublisherConstants#PUBLISHER_BACK_PRESSURE_STRATEGY_ELASTIC},
		 * {@link PublisherConstants#PUBLISHER_BACK_PRESSURE_STRATEGY_BUFFER_REJECT_WHEN_FULL} or {@link PublisherConstants#PUBLISHER_BACK_PRESSURE_STRATEGY_BUFFER_WAIT_WHEN_FULL}
		 * is set.
		 */
		String PUBLISHER_BACK_PRESSURE_STRATEGY_BUFFER_WAIT_WHEN_FULL = "BUFFER_WAIT_WHEN_FULL";


		/**
		 * Property value that configures that the message publisher may reject outbound messages when buffer
		 * space is exhausted.
		 * <p>
		 * This constant is a String "BUFFER_REJECT_WHEN_FULL".
		 * This constant property may be used exclusively if only one of: {@link PublisherConstants#PUBLISHER_BACK_PRESSURE_STRATEGY_ELASTIC},
		 * {@link PublisherConstants#PUBLISHER_BACK_PRESSURE_STRATEGY_BUFFER_REJECT_WHEN_FULL} or {@link PublisherConstants#PUBLISHER_BACK_PRESSURE_STRATEGY_BUFFER_WAIT_WHEN_FULL}
		 * is set.
		 */
		String PUBLISHER_BACK_PRESSURE_STRATEGY_BUFFER_REJECT_WHEN_FULL = "BUFFER_REJECT_WHEN_FULL";
	}

	/**
	 * Constants related to the TLS security level settings. These values are reported when the transport
	 * security has been downgraded.
	 */
	@ProviderType
	interface TransportLayerSecurityConstants {
		/**
		 * Indicates that TLS protocol has been downgraded to 'none' meaning the client communication would be
		 * plain text during the session.
		 * <p>
		 * This constant value is a string 'PLAIN_TEXT'.
		 */
		String TRANSPORT_SECURITY_DOWNGRADED_TO_PLAIN_TEXT = "PLAIN_TEXT";
	}

	/**
	 * Constants related to the authentication settings used to configure the authentication scheme used by
	 * the messaging service.
	 */
	@ProviderType
	interface AuthenticationConstants {
		/**
		 * Indicates that the client uses the basic authentication scheme for authentication into the broker.
		 * <p>
		 * This constant value is a string "AUTHENTICATION_SCHEME_BASIC".
		 */
		String AUTHENTICATION_SCHEME_BASIC = "AUTHENTICATION_SCHEME_BASIC";

		/**
		 * Indicates that the client uses the kerberos authentication scheme for authentication into the broker.
		 * <p>
		 * This constant value is a string "AUTHENTICATION_SCHEME_GSS_KRB".
		 */
		String AUTHENTICATION_SCHEME_KERBEROS = "AUTHENTICATION_SCHEME_GSS_KRB";

		/**
		 * Indicates that the client uses the client certificate authentication scheme for authentication into the broker.
		 * <p>
		 * This constant value is a string "AUTHENTICATION_SCHEME_CLIENT_CERTIFICATE".
		 */
		String AUTHENTICATION_SCHEME_CLIENT_CERT = "AUTHENTICATION_SCHEME_CLIENT_CERTIFICATE";

		/**
		 * Indicates that the client uses the OAuth2 authentication scheme for authentication into the broker.
		 * <p>
		 * This constant value is a string "AUTHENTICATION_SCHEME_OAUTH2".
		 */
		String AUTHENTICATION_SCHEME_OAUTH2 = "AUTHENTICATION_SCHEME_OAUTH2";
	}
}
