package com.jalverex.messaging.config;

import com.jalverex.messaging.publisher.OutboundMessageBuilder;
import com.jalverex.messaging.util.internal.ExtendedSolaceProperties;
import com.jalverex.messaging.util.internal.PropertiesKey;
import com.jalverex.messaging.util.internal.PropertiesKeyMapping;
import com.solacesystems.jcsmp.JCSMPProperties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Names of the configuration properties the API accepts, grouped by area.
 * <p>
 * Each key carries the conversion rule its converter applies: {@link PropertiesKey} keeps the key
 * and names the component that accepts it (the message builder, or for publisher and receiver keys
 * their own group), {@link PropertiesKeyMapping} renames it to a session property. Both give the
 * type the string value is converted to.
 */
@ProviderType
public interface SolaceProperties {

    /**
     * Service properties.
     */
    interface ServiceProperties {

        /**
         * Name of the message VPN to connect to (String).
         */
        @PropertiesKeyMapping(mappedClass = JCSMPProperties.class, mappedFieldName = "VPN_NAME", valueType = String.class)
        String VPN_NAME = "solace.messaging.service.vpn-name";
    }

    /**
     * Transport layer properties.
     */
    interface TransportLayerProperties {

        /**
         * Broker address, e.g. tcp:localhost:55555 (String).
         */
        @PropertiesKeyMapping(mappedClass = JCSMPProperties.class, mappedFieldName = "HOST", valueType = String.class)
        String HOST = "solace.messaging.transport.host";

        /**
         * Number of attempts to establish the first connection (int).
         */
        @PropertiesKeyMapping(mappedClass = ExtendedSolaceProperties.class, mappedFieldName = "CLIENT_CHANNEL_CONNECT_RETRIES", valueType = int.class)
        String CONNECTION_RETRIES = "solace.messaging.transport.connection-retries";

        /**
         * Timeout of one connection attempt in milliseconds (int).
         */
        @PropertiesKeyMapping(mappedClass = ExtendedSolaceProperties.class, mappedFieldName = "CLIENT_CHANNEL_CONNECT_TIMEOUT_IN_MILLIS", valueType = int.class)
        String CONNECTION_ATTEMPTS_TIMEOUT = "solace.messaging.transport.connection-attempts-timeout";
    }

    /**
     * Authentication properties.
     */
    interface AuthenticationProperties {

        /**
         * Authentication scheme, e.g. AUTHENTICATION_SCHEME_BASIC (String).
         */
        @PropertiesKeyMapping(mappedClass = JCSMPProperties.class, mappedFieldName = "AUTHENTICATION_SCHEME", valueType = String.class)
        String SCHEME = "solace.messaging.authentication.scheme";

        /**
         * User name for basic authentication (String).
         */
        @PropertiesKeyMapping(mappedClass = JCSMPProperties.class, mappedFieldName = "USERNAME", valueType = String.class)
        String SCHEME_BASIC_USER_NAME = "solace.messaging.authentication.basic.username";

        /**
         * Password for basic authentication (String).
         */
        @PropertiesKeyMapping(mappedClass = JCSMPProperties.class, mappedFieldName = "PASSWORD", valueType = String.class)
        String SCHEME_BASIC_PASSWORD = "solace.messaging.authentication.basic.password";
    }

    /**
     * Outbound message properties: they become message headers; any other key given to a message
     * builder becomes a user property.
     */
    interface MessageProperties {

        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = boolean.class)
        String ELIDING_ELIGIBLE = "solace.messaging.message.eliding-eligible";

        /**
         * Priority, -1 to 255 (int).
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = int.class)
        String PRIORITY = "solace.messaging.message.priority";

        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = String.class)
        String SENDER_ID = "solace.messaging.message.sender-id";

        /**
         * Time to live in milliseconds, 0 for none (long).
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = long.class)
        String PERSISTENT_TIME_TO_LIVE = "solace.messaging.message.persistent.time-to-live";

        /**
         * Expiration as UTC milliseconds since the epoch, 0 for none (long).
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = long.class)
        String PERSISTENT_EXPIRATION = "solace.messaging.message.persistent.expiration";

        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = boolean.class)
        String PERSISTENT_DMQ_ELIGIBLE = "solace.messaging.message.persistent.dmq-eligible";

        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = boolean.class)
        String PERSISTENT_ACK_IMMEDIATELY = "solace.messaging.message.persistent.ack-immediately";

        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = String.class)
        String APPLICATION_MESSAGE_TYPE = "solace.messaging.message.application-message-type";

        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = String.class)
        String APPLICATION_MESSAGE_ID = "solace.messaging.message.application-message-id";

        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = String.class)
        String HTTP_CONTENT_ENCODING = "solace.messaging.message.http-encoding";

        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = String.class)
        String HTTP_CONTENT_TYPE = "solace.messaging.message.http-content";

        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = String.class)
        String CORRELATION_ID = "solace.messaging.message.correlation-id";

        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = long.class)
        String PERSISTENT_SEQUENCE_NUMBER = "solace.messaging.message.persistent.sequence-number";

        /**
         * Class of service, 0 to 2 (int).
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = int.class)
        String CLASS_OF_SERVICE = "solace.messaging.message.class-of-service";
    }

    /**
     * Publisher properties: all are accepted by publisher builders (target is this group); the
     * ones that also carry a {@link PropertiesKeyMapping} are renamed to the session's property.
     */
    interface PublisherProperties {

        /**
         * ELASTIC, BUFFER_REJECT_WHEN_FULL or BUFFER_WAIT_WHEN_FULL (String).
         */
        @PropertiesKey(target = PublisherProperties.class, valueType = String.class)
        String PUBLISHER_BACK_PRESSURE_STRATEGY = "solace.messaging.publisher.back-pressure.strategy";

        /**
         * Buffer capacity of the bounded back-pressure strategies (int).
         */
        @PropertiesKey(target = PublisherProperties.class, valueType = int.class)
        String PUBLISHER_BACK_PRESSURE_BUFFER_CAPACITY = "solace.messaging.publisher.back-pressure.buffer-capacity";

        /**
         * Acknowledgement timeout of persistent publishers in milliseconds (int).
         */
        @PropertiesKey(target = PublisherProperties.class, valueType = int.class)
        @PropertiesKeyMapping(mappedClass = JCSMPProperties.class, mappedFieldName = "PUB_ACK_TIME", valueType = int.class)
        String PUBLISHER_PERSISTENT_ACK_TIMEOUT = "solace.messaging.service.publishers.persistent.ack-timeout";

        /**
         * Acknowledgement window size of persistent publishers, 1 to 255 (int).
         */
        @PropertiesKey(target = PublisherProperties.class, valueType = int.class)
        @PropertiesKeyMapping(mappedClass = JCSMPProperties.class, mappedFieldName = "PUB_ACK_WINDOW_SIZE", valueType = int.class)
        String PUBLISHER_PERSISTENT_ACK_WINDOW_SIZE = "solace.messaging.service.publishers.persistent.ack-window-size";
    }

    /**
     * Persistent receiver properties (target is this group), accepted by receiver builders under
     * their own names.
     */
    interface ReceiverProperties {

        /**
         * AUTO_ACK or CLIENT_ACK (String).
         */
        @PropertiesKey(target = ReceiverProperties.class, valueType = String.class)
        String PERSISTENT_MESSAGE_ACK_STRATEGY = "solace.messaging.receiver.persistent.ack.strategy";

        /**
         * DO_NOT_CREATE or CREATE_ON_START (String).
         */
        @PropertiesKey(target = ReceiverProperties.class, valueType = String.class)
        String PERSISTENT_MISSING_RESOURCE_CREATION_STRATEGY = "solace.messaging.receiver.persistent.missing-resource-creation-strategy";

        /**
         * REPLAY_ALL, REPLAY_TIME_BASED or REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED (String).
         */
        @PropertiesKey(target = ReceiverProperties.class, valueType = String.class)
        String PERSISTENT_MESSAGE_REPLAY_STRATEGY = "solace.messaging.receiver.persistent.replay.strategy";

        /**
         * Replication group message id to replay after (String).
         */
        @PropertiesKey(target = ReceiverProperties.class, valueType = String.class)
        String PERSISTENT_MESSAGE_REPLAY_STRATEGY_REPLICATION_GROUP_MESSAGE_ID = "solace.messaging.receiver.persistent.replay.replication-group-message-id";

        /**
         * Selector expression over message properties and headers; empty accepts all (String).
         */
        @PropertiesKey(target = ReceiverProperties.class, valueType = String.class)
        String PERSISTENT_MESSAGE_SELECTOR_QUERY = "solace.messaging.receiver.persistent.selector-query";
    }
}
