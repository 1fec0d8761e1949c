package com.jalverex.messaging.publisher;

import static com.jalverex.messaging.util.internal.Validation.nullIllegal;

import com.jalverex.messaging.config.PropertyBasedConfiguration;
import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.jalverex.messaging.config.provider.MessagePropertiesConverter;
import com.jalverex.messaging.util.Converter;
import com.jalverex.messaging.util.SolaceSDTMap;
import com.jalverex.messaging.util.SolaceSDTMapToMessageConverter;
import com.jalverex.messaging.util.TypedProperties.ConfigurationProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.OutboundMessageTemplate;
import com.jalverex.messaging.util.internal.SolaceMessageUtil;
import com.solacesystems.jcsmp.BytesMessage;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.Message;
import com.solacesystems.jcsmp.TextMessage;
import com.solacesystems.jcsmp.User_Cos;
import com.solacesystems.jcsmp.impl.BytesMessageImpl;
import com.solacesystems.jcsmp.impl.JCSMPBasicSession;
import com.solacesystems.jcsmp.impl.JCSMPGenericXMLMessage;
import com.solacesystems.jcsmp.impl.MapMessageImpl;
import com.solacesystems.jcsmp.impl.MessageImpl;
import com.solacesystems.jcsmp.impl.StreamMessageImpl;
import com.solacesystems.jcsmp.impl.TextMessageImpl;

import java.io.Serializable;
import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * {@link OutboundMessageBuilder} is responsible for constructing instances of {@link OutboundMessage} from the
 * parameters passed.
 * {@link OutboundMessageBuilder} allows to override the default values of multiple message properties.
 * For more information about default properties of outbound messages, refer to Publishing And Subscribing Chapter.
 *
 * @see OutboundMessage
 * @see OutboundMessageBuilder#deepCopy(OutboundMessage)
 */
@ProviderType
public interface OutboundMessageBuilder extends PropertyBasedConfiguration {

    /**
     * Narrows the return type so fromProperties can be chained with the other with* calls.
     */
    @Override
    OutboundMessageBuilder fromProperties(Properties configuration);

    /**
     * Creates specific property according to provided key and value.
     * {@link JCSMPProperties#isReservedProperty} method is used to filter the use of internal reserved property names.
     * If property is reserved it will not be set.
     *
     * @param propertyKey   - String
     * @param propertyValue - String
     * @return {@link OutboundMessageBuilder} object.
     * @throws IllegalArgumentException - if property name has internal reserved name,or if property value or name is null.
     */
    OutboundMessageBuilder withProperty(String propertyKey, String propertyValue);

    /**
     * Sets expiration value in milliseconds from 1970 according to Universal Time.
     * This expiration value is used to determine if the message should be discarded if it hasn't been delivered
     * by this time. A value of zero means that it should never expire.
     *
     * @param utcTimeInMs is {@link java.time.Instant#toEpochMilli()}
     * @return {@link OutboundMessageBuilder} object.
     * @throws IllegalArgumentException if expiration is a negative number or greater that {@link Long#MAX_VALUE}
     */
    OutboundMessageBuilder withExpiration(long utcTimeInMs);

    /**
     * Sets time to live for a message in milliseconds.
     * This time to live value is used to determine if the message should be discarded if it hasn't been delivered
     * by this time. A value of zero means that it should never expire.
     * Value greater than zero will be set instead of UTC time for the message as an expiration value.
     *
     * @param timeToLiveInMs message time to live expiration - in milliseconds.
     * @return {@link OutboundMessageBuilder} object.
     * @throws IllegalArgumentException if time to live value is negative number or greater that {@link Long#MAX_VALUE}
     */
    OutboundMessageBuilder withTimeToLive(long timeToLiveInMs);

    /**
     * Sets the priority of this message.
     * Priority values are accepted in between of [-1:255].
     * Value 0 is the lowest priority and value 255 is the highest.
     * <p>
     * The not set Priority will be considered as the lowest.
     * The priority has impact only for the guaranteed messages and when there are a lot of pending messages in the queue.
     * In that case, messages with lower priority values will be later dispatched.
     * Only if there is a queue use, queue will preserve messages with the greater priority values and will drop
     * messages with the lower priority values.
     *
     * @param priority - the priority has impact only for the messages that are pooled in the queue.
     * @return {@link OutboundMessageBuilder} object.
     * @throws IllegalArgumentException - if the value of priority is out of range [-1:255]
     */
    OutboundMessageBuilder withPriority(int priority);

    /**
     * Sets the class of service value and assumes it is one of the user * level class of service
     * range as defined in {@link User_Cos}.
     * Since Class Of Service QUEUE is a Guaranteed Message and message is just a Direct Message,
     *
     * @param classOfService - int value of class of service as defined in  @link User_Cos}
     * @return {@link OutboundMessageBuilder} object.
     * @throws IllegalArgumentException if  class of service value is out of range [0:2]
     */
    @Deprecated
    OutboundMessageBuilder withClassOfService(int classOfService);

    /**
     * Sets Application-defined String identifier for the type of the message.
     * It may be used by receiving application to treat a given message according to an identifier.
     *
     * @param applicationMessageType - String value
     * @return {@link OutboundMessageBuilder} object.
     */
    OutboundMessageBuilder withApplicationMessageType(String applicationMessageType);

    /**
     * Sets Application Message ID.
     * If specified, the message will override any Application Message ID already set.
     * If none is specified, the default value set by the corresponding property will be used.
     *
     * @param applicationMessageId Application Message ID.
     * @return {@link OutboundMessageBuilder}.
     * @see JCSMPProperties#APPLICATION_MESSAGE_ID
     * @deprecated This method is deprecated.
     */
    @Deprecated
    OutboundMessageBuilder withApplicationMessageId(String applicationMessageId);

    /**
     * Sets HTTP Content Header to be used, when web clients connecting to solace messaging over HTTP protocol. In case of
     * no usage of HTTP protocol, it may be used by receiving application
     * to treat the payload of this message according to this header parameters.
     *
     * @param contentType     - String type.
     * @param contentEncoding - String type.
     * @return {@link OutboundMessageBuilder} object.
     * @throws IllegalArgumentException if either of parameters is null.
     */
    OutboundMessageBuilder withHTTPContentHeader(String contentType, String contentEncoding);

    /**
     * Sets a long value representing a message's sequence number.  It is
     * user-provided numbering, used to indicate that this message is a number
     * it the list of sequenced messages. This value is included in the message
     * -headers.
     *
     * @param seqNum - long
     * @return {@link OutboundMessageBuilder} object.
     */
    OutboundMessageBuilder withSequenceNumber(long seqNum);

    /**
     * Specify an sender identifier for this message to identify the process or application which generated the message.
     * When creating an {@link OutboundMessage} with the message builder, the setting of {@link
     * JCSMPProperties#SEND_SENDER_ID_HEADER}
     * as well as the ability to configure a sender-id itself is mutually exclusive.
     * If the senderId is set, while SEND_SENDER_ID_HEADER is enabled, the builder will throw an
     * {@link IllegalArgumentException}.
     *
     * @param senderId - an identifier for this message to identify the process or application which generated
     *                 the message.
     * @return {@link OutboundMessageBuilder} object.
     * @throws IllegalArgumentException - if senderId is null or empty
     * @see JCSMPProperties#SEND_SENDER_ID_HEADER
     */
    OutboundMessageBuilder withSenderId(String senderId);

    /**
     * The payload of the message is a Byte Array.
     * Given {@link OutboundMessageBuilder} defaults and properties
     * will be used to build {@link OutboundMessage}.
     *
     * @param payload - a byte array of data
     * @return {@link OutboundMessage} instance
     * @throws IllegalArgumentException if payload is null
     * @see OutboundMessageBuilder
     */
    OutboundMessage build(byte[] payload);

    /**
     * The payload of the message is a Byte Array.
     * Given {@link OutboundMessageBuilder} defaults and properties
     * will be used to build {@link OutboundMessage}.
     *
     * @param payload                - a byte array of data
     * @param extendedMessageProperties overrides {@link SDTMap.Entry <String,
     *Object>} values set with{@link OutboundMessageBuilder#withProperty(String, String)}.
     * @return {@link OutboundMessage} instance
     * @throws IllegalArgumentException if payload is null
     * @see OutboundMessageBuilder
     */
    OutboundMessage build(byte[] payload, Properties extendedMessageProperties);

    /**
     * The payload of the message is a string.
     * Given {@link OutboundMessageBuilder} defaults and properties
     * will be used to build {@link OutboundMessage}.
     *
     * @param payload - a string field of data
     * @return {@link OutboundMessage} instance
     * @throws IllegalArgumentException if payload is null
     * @see OutboundMessageBuilder
     */
    OutboundMessage build(String payload);

    /**
     * The payload of the message is a string.
     * Given {@link OutboundMessageBuilder} defaults and properties
     * will be used to build {@link OutboundMessage}.
     *
     * @param payload                - a string field of data
     * @param extendedMessageProperties overrides {@link SDTMap.Entry <String,
     *Object>} values set with{@link OutboundMessageBuilder#withProperty(String, String)}.
     * @return {@link OutboundMessage} instance
     * @throws IllegalArgumentException if payload is null
     * @see OutboundMessageBuilder
     */
    OutboundMessage build(String payload, Properties extendedMessageProperties);

    /**
     * The payload of the message is an object that has to implement a {@link Serializable} interface.
     * {@link OutboundMessageBuilder} defaults and properties
     * will be used to build {@link OutboundMessage}.
     * <p>
     * if the instance of Object is already a common {@link Serializable} object.
     * {@link com.jalverex.messaging.util.SDTConverter} must be used
     *
     * @param payloadObject - to be serialised.
     * @param objectToBytes - converter used to turn the payload into the message content.
     * @return instance of {@link OutboundMessage}.
     * @throws IllegalArgumentException if payload is null
     * @see OutboundMessageBuilder
     * @see com.jalverex.messaging.util.SDTConverter
     */
    <T extends Serializable> OutboundMessage build(
            T payloadObject,
            Converter.ObjectToBytes<T> objectToBytes
    );

    /**
     * The payload of the message is an object that has to implement a {@link Serializable} interface.
     * {@link OutboundMessageBuilder} defaults and properties
     * will be used to build {@link OutboundMessage}.
     * <p>
     * if the instance of Object is already a common {@link Serializable} object.
     * {@link com.jalverex.messaging.util.SDTConverter} must be used
     *
     * @param payloadObject           - to be serialised.
     * @param objectToBytes           - converter used to turn the payload into the message content.
     * @param extendedMessageProperties overrides {@link SDTMap.Entry <String,
     *Object>} values set with{@link OutboundMessageBuilder#withProperty(String, String)}.
     * @return instance of {@link OutboundMessage}.
     * @throws IllegalArgumentException if payload is null
     * @see OutboundMessageBuilder
     * @see com.jalverex.messaging.util.SDTConverter
     */
    <T extends Serializable> OutboundMessage build(
            T payloadObject,
            Converter.ObjectToBytes<T> objectToBytes,
            Properties extendedMessageProperties
            );

    /**
     * This method returns a deep copy of an existing OutboundMessage.
     *
     * @param outboundMessage to copy
     * @return new instance of OutboundMessage
     * @throws IllegalArgumentException if origin message is invalid. This is valid only for OutboundMessages.
     */
    static OutboundMessage deepCopy(OutboundMessage outboundMessage) throws IllegalArgumentException {
        // Null is rejected first. A null would otherwise reach the final throw, where getClass()
        // would raise a NullPointerException instead of IllegalArgumentException.
        nullIllegal(outboundMessage, "'null' is an illegal message value.");

        // Only messages built by OutboundMessageBuilderImpl can be copied. Any other
        // OutboundMessage implementation falls through to the final exception.
        if (outboundMessage instanceof OutboundMessageBuilderImpl.OutboundMessageImpl) {
            BytesXMLMessage originalsInternalMessage = ((OutboundMessageBuilderImpl.OutboundMessageImpl) outboundMessage)
                    .getSolaceMessage();
            // A wrapper without an internal message is rejected outright rather than copied as
            // empty.
            if (originalsInternalMessage == null) {
                throw new IllegalArgumentException("Internal message can't be null");
            }
            // The internal message must be a MessageImpl, because copyMessageImpl only accepts
            // that type. Other BytesXMLMessage types fall through to the final exception.
            if (originalsInternalMessage instanceof MessageImpl) {
                MessageImpl internalMessageCopy = OutboundMessageBuilderImpl.OutboundMessageImpl.copyMessageImpl((MessageImpl) originalsInternalMessage);
                return new OutboundMessageBuilderImpl.OutboundMessageImpl(internalMessageCopy);
            }
        }
        // Reached for foreign OutboundMessage implementations and for wrappers whose internal
        // message is not a MessageImpl.
        throw new IllegalArgumentException("Not supported message type: " + outboundMessage.getClass());
    }

    /**
     * This method creates a deep copy of an existing OutboundMessage and appends the extendedMessageProperties to
     * the existing user properties.
     *
     * @param outboundMessage             to copy
     * @param extendedMessageProperties overrides {@link SDTMap.Entry <String,
     *Object>} values set with{@link OutboundMessageBuilder#withProperty(String, String)}.
     * @return new instance of OutboundMessage
     * @throws IllegalArgumentException if origin message is invalid. This is valid only for OutboundMessages.
     */
    static OutboundMessage deepCopy(
            OutboundMessage outboundMessage,
            Properties extendedMessageProperties
    ) throws IllegalArgumentException {
        // Unlike the builder's build methods, this overload requires the properties argument to be
        // non-null. An empty Properties is allowed.
        nullIllegal(outboundMessage, "'null' is an illegal message value.");
        nullIllegal(extendedMessageProperties, "'null' is an illegal extendedMessageProperties value.");

        // The cast holds because the one-argument deepCopy either returns an OutboundMessageImpl
        // or throws.
        OutboundMessageBuilderImpl.OutboundMessageImpl outboundMessageCopy = (OutboundMessageBuilderImpl.OutboundMessageImpl) OutboundMessageBuilder.deepCopy(outboundMessage);
        // With empty properties the copy is returned as produced by the one-argument deepCopy.
        if (extendedMessageProperties != null && !extendedMessageProperties.isEmpty()) {
            ConfigurationProperties allProperties = MessagePropertiesConverter.toMixedProperties(extendedMessageProperties);
            // The properties are written onto the copy's internal message. The message passed in
            // is not touched here.
            SolaceMessageUtil.addPropertiesToMessage(outboundMessageCopy.getSolaceMessage(), allProperties);
        }
        return outboundMessageCopy;
    }

    /**
     * Default implementation of {@link OutboundMessageBuilder}
     */
    @Internal
    @ProviderType
    class OutboundMessageBuilderImpl implements OutboundMessageBuilder {

        /**
         * Holds the builder-level defaults. Every build call works on a copy of it, so per-message
         * properties never leak into later builds from this builder.
         */
        private final OutboundMessageTemplate outboundMessageTemplate;

        /**
         * Defaults come from the active profile's factory. Two builders made from different
         * profiles can therefore produce messages with different defaults.
         */
        protected OutboundMessageBuilderImpl(ConfigurationProfile activeProfile) {
            outboundMessageTemplate = activeProfile.getConfigurationObjectFactory().createOutboundMessageTemplate();
        }

        @Override
        public OutboundMessageBuilder fromProperties(Properties configuration) throws IllegalArgumentException {
            // Applies to every later build call from this builder, not just the next one. The
            // converted properties are set on the shared template.
            ConfigurationProperties allProperties = MessagePropertiesConverter.toMixedProperties(configuration);
            outboundMessageTemplate.setProperties(allProperties);

            return this;
        }

        @Override
        public OutboundMessageBuilder withProperty(String propertyKey, String propertyValue) {
            // No validation happens here. Whatever key and value checks exist are those done by
            // the template's setProperty.
            outboundMessageTemplate.setProperty(propertyKey, propertyValue);
            return this;
        }

        @Override
        public OutboundMessageBuilder withExpiration(long utcTime) throws IllegalArgumentException {
            outboundMessageTemplate.setExpiration(utcTime);
            return this;
        }

        @Override
        public OutboundMessageBuilder withTimeToLive(long timeToLiveInMs) throws IllegalArgumentException {
            outboundMessageTemplate.setTimeToLive(timeToLiveInMs);
            return this;
        }

        @Override
        public OutboundMessageBuilder withPriority(int priority) throws IllegalArgumentException {
            // Inclusive range -1 to 255. For example, -2 or 256 throw, and the template keeps its
            // previous priority.
            if (priority < -1 || priority > 255) {
                throw new IllegalArgumentException("Priority value out of range [-1:255]");
            }
            outboundMessageTemplate.setPriority(priority);
            return this;
        }

        @Override
        public OutboundMessageBuilder withClassOfService(int classOfService) {
            // The upper bound follows User_Cos.values().length. With three constants the valid
            // indices are 0 to 2.
            if (classOfService < 0 || classOfService > User_Cos.values().length - 1) {
                throw new IllegalArgumentException("Class Of Service value out of range [0:2]");
            }
            // The int is used as an index into the enum's declaration order. Reordering User_Cos
            // constants changes which class of service a given int selects.
            outboundMessageTemplate.setCos(User_Cos.values()[classOfService]);

            return this;
        }

        @Override
        public OutboundMessageBuilder withApplicationMessageType(String applicationMessageType) {
            outboundMessageTemplate.setApplicationMessageType(applicationMessageType);
            return this;
        }

        @Override
        public OutboundMessageBuilder withApplicationMessageId(String applicationMessageId) {
            outboundMessageTemplate.setApplicationMessageId(applicationMessageId);
            return this;
        }

        @Override
        public OutboundMessageBuilder withHTTPContentHeader(String contentType, String contentEncoding) {
            // Both values are checked before either is set. A null in either one therefore leaves
            // the template's content type and encoding unchanged.
            nullIllegal(contentType, "'null' is an illegal contentType value.");
            nullIllegal(contentEncoding, "'null' is an illegal contentEncoding value.");
            outboundMessageTemplate.setHTTPContentType(contentType);
            outboundMessageTemplate.setHTTPContentEncoding(contentEncoding);
            return this;
        }

        @Override
        public OutboundMessageBuilder withSequenceNumber(long sequenceNumber) {
            outboundMessageTemplate.setSequenceNumber(sequenceNumber);
            return this;
        }

        @Override
        public OutboundMessageBuilder withSenderId(String senderId) {
            outboundMessageTemplate.setSenderID(senderId);
            return this;
        }

        /**
         * Callable only from this package. It sets the delivery mode on the shared template, so it
         * affects every message built afterwards.
         */
        void forDirectMessagePublisher() {
            outboundMessageTemplate.setDeliveryMode(DeliveryMode.DIRECT);
        }

        /**
         * Same as forDirectMessagePublisher but for persistent delivery. Whichever of the two runs
         * last wins for later builds.
         */
        void forPersistentMessagePublisher() {
            outboundMessageTemplate.setDeliveryMode(DeliveryMode.PERSISTENT);
        }

        @Override
        public OutboundMessage build(byte[] payload) {
            // The cast is required. byte[] is Serializable, so a bare null would also match
            // build(T, ObjectToBytes) and the call would be ambiguous. Null means no extended
            // properties.
            return build(payload, (Properties)null);
        }

        @Override
        public OutboundMessage build(byte[] payload, Properties extendedMessageProperties) {
            nullIllegal(payload, "'null' is an illegal payload value.");
            // Works on a copy so that extended properties for this one message do not change the
            // builder's template.
            OutboundMessageTemplate templateCopy = OutboundMessageTemplate.copyTemplate(outboundMessageTemplate);
            // A non-null application message id from the builder is set explicitly on the copy
            // after copying.
            if (outboundMessageTemplate.getApplicationMessageId() != null) {
                templateCopy.setApplicationMessageId(outboundMessageTemplate.getApplicationMessageId());
            }
            // Null or empty properties skip the merge. Otherwise they are set on the copy and
            // override builder-level values for this message only.
            if (extendedMessageProperties != null && !extendedMessageProperties.isEmpty()) {
                ConfigurationProperties allProperties = MessagePropertiesConverter.toMixedProperties(extendedMessageProperties);
                templateCopy.setProperties(allProperties);
            }
            // The result is a bytes message; the payload is set after the template-based
            // construction.
            BytesMessage internalMessageRepresentation = new BytesMessageImpl(templateCopy);
            internalMessageRepresentation.setData(payload);

            // The wrapper keeps a reference to this internal message; it is what deepCopy and the
            // inject methods later operate on.
            return new OutboundMessageImpl(internalMessageRepresentation);
        }

        @Override
        public OutboundMessage build(String payload) {
            // The cast picks the (String, Properties) overload. Null means no extended properties.
            return build(payload, (Properties)null);
        }

        @Override
        public OutboundMessage build(String payload, Properties extendedMessageProperties) {
            nullIllegal(payload, "'null' is an illegal payload value.");
            // Same copy-then-override order as the byte[] build. The per-message properties only
            // touch the copy.
            OutboundMessageTemplate templateCopy = OutboundMessageTemplate.copyTemplate(outboundMessageTemplate);
            if (outboundMessageTemplate.getApplicationMessageId() != null) {
                templateCopy.setApplicationMessageId(outboundMessageTemplate.getApplicationMessageId());
            }
            //Extended inject inside the template, so that message properties (per message) can override any app properties
            if (extendedMessageProperties != null && !extendedMessageProperties.isEmpty()) {
                ConfigurationProperties allProperties = MessagePropertiesConverter.toMixedProperties(extendedMessageProperties);
                templateCopy.setProperties(allProperties);
            }
            // The payload travels as text, so deepCopy later rebuilds it as a TextMessageImpl.
            TextMessage internalMessageRepresentation = new TextMessageImpl(templateCopy);
            internalMessageRepresentation.setText(payload);
            //Create outbound wrapper on the Message Impl
            return new OutboundMessageImpl(internalMessageRepresentation);
        }

        @Override
        public <T extends Serializable> OutboundMessage build(
                T payload,
                Converter.ObjectToBytes<T> objectToBytes
        ) {
            // No extended properties. The three-argument overload treats null as "nothing to
            // merge".
            return build(payload,
                         objectToBytes,
                         null
            );
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends Serializable> OutboundMessage build(
                T payload,
                Converter.ObjectToBytes<T> objectToBytes,
                Properties extendedMessageProperties
        ) {
            // Both arguments are required even on the map path, where toBytes is never called.
            nullIllegal(payload, "'null' is an illegal payload value.");
            nullIllegal(objectToBytes, "'null' is an illegal ObjectToBytes converter value.");

            //Special use case for the bytes converter options :
            if (payload instanceof SolaceSDTMap && objectToBytes instanceof SolaceSDTMapToMessageConverter) {
                // Map path, taken only when both the payload is a SolaceSDTMap and the converter
                // is SolaceSDTMapToMessageConverter. The map is written into a MapMessageImpl
                // instead of being turned into bytes. Any other converter sends a SolaceSDTMap
                // through toBytes.
                OutboundMessageTemplate templateCopy = OutboundMessageTemplate.copyTemplate(outboundMessageTemplate);
                if (outboundMessageTemplate.getApplicationMessageId() != null) {
                    templateCopy.setApplicationMessageId(outboundMessageTemplate.getApplicationMessageId());
                }
                if (extendedMessageProperties != null && !extendedMessageProperties.isEmpty()) {
                    ConfigurationProperties allProperties = MessagePropertiesConverter.toMixedProperties(extendedMessageProperties);
                    templateCopy.setProperties(allProperties);
                }
                // A map message is used, so deepCopy later preserves it as a MapMessageImpl.
                MapMessageImpl impl = new MapMessageImpl(templateCopy);

                ((SolaceSDTMapToMessageConverter)objectToBytes).set(impl, (SolaceSDTMap)payload);

                return new OutboundMessageImpl(impl);
            }
            // General path: the converter produces bytes, then the byte[] build applies the
            // template and extended properties. The result is always a bytes message.
            return build(objectToBytes.toBytes(payload), extendedMessageProperties);
        }

        @Internal
        static OutboundMessage injectExtendedMessageProperties(
                OutboundMessage outboundMessage,
                Properties extendedMessageProperties
        ) throws IllegalArgumentException {
            // Both arguments are required. Empty properties are accepted and leave the message
            // unchanged.
            nullIllegal(outboundMessage, "'null' is an illegal message value.");
            nullIllegal(extendedMessageProperties, "'null' is an illegal extendedMessageProperties value.");

            // Other OutboundMessage implementations are returned unchanged, without the
            // properties.
            if (outboundMessage instanceof OutboundMessageImpl) {
                OutboundMessageImpl outboundMessageToPopulate = (OutboundMessageImpl)outboundMessage;
                if (extendedMessageProperties != null && !extendedMessageProperties.isEmpty()) {
                    ConfigurationProperties allProperties = MessagePropertiesConverter.toMixedProperties(extendedMessageProperties);
                    SolaceMessageUtil.addPropertiesToMessage(
                            outboundMessageToPopulate.getSolaceMessage(),
                            allProperties
                    );
                }
            }
            // Returns the same instance it was given. Unlike deepCopy(OutboundMessage,
            // Properties), this mutates the caller's message in place.
            return outboundMessage;
        }

        @Internal
        static OutboundMessage injectCorrelationKey(
                OutboundMessage outboundMessage,
                Object correlationKey
        ) throws IllegalArgumentException {
            nullIllegal(outboundMessage, "'null' is an illegal message value.");
            // Null is rejected here, so the later null check never skips a key.
            nullIllegal(correlationKey, "'null' is an illegal correlationKey value.");

            if (outboundMessage instanceof OutboundMessageImpl) {
                OutboundMessageImpl outboundMessageToPopulate = (OutboundMessageImpl)outboundMessage;
                //setCorrelationKey to SolaceMessageImpl
                if (correlationKey != null) {
                    // Replaces any correlation key already set on the internal message.
                    outboundMessageToPopulate.getSolaceMessage().setCorrelationKey(correlationKey);
                }
            }
            return outboundMessage;
        }

        @Internal
        static OutboundMessage injectAckImmediately(
                OutboundMessage outboundMessage,
                boolean ackImmediately
        ) throws IllegalArgumentException {
            // Only the message is null-checked; the flag is passed to setAckImmediately as given.
            nullIllegal(outboundMessage, "'null' is an illegal message value.");

            if (outboundMessage instanceof OutboundMessageImpl) {
                OutboundMessageImpl outboundMessageToPopulate = (OutboundMessageImpl)outboundMessage;
                outboundMessageToPopulate.getSolaceMessage().setAckImmediately(ackImmediately);
            }
            // Returns the same instance, mutated in place; foreign implementations pass through
            // untouched.
            return outboundMessage;
        }
        @Internal
        static OutboundMessage injectDeliveryMode(
                OutboundMessage outboundMessage,
                DeliveryMode deliveryMode
        ) throws IllegalArgumentException {
            nullIllegal(outboundMessage, "'null' is an illegal message value.");
            // Both arguments are required. A wrapper with no internal message is silently skipped
            // instead of failing.
            nullIllegal(deliveryMode, "'null' is an illegal deliveryMode value.");

            if (outboundMessage instanceof OutboundMessageImpl) {
                OutboundMessageImpl outboundMessageToPopulate = (OutboundMessageImpl)outboundMessage;
                if(outboundMessageToPopulate.getSolaceMessage() != null) {
                    outboundMessageToPopulate.getSolaceMessage().setDeliveryMode(deliveryMode);
                }
            }
            // Returns the same instance. Its delivery mode now differs from whatever the builder's
            // template had.
            return outboundMessage;
        }


        /**
         * Internal Default Message implementation Wrapper.
         *
         * @see com.jalverex.messaging.Message.SolaceMessageImpl
         */
        @Internal
        @ProviderType
        static class OutboundMessageImpl extends com.jalverex.messaging.Message.SolaceMessageImpl implements OutboundMessage {

            /**
             * A fixed serialVersionUID keeps serialized wrappers compatible across builds while
             * the serialized form stays unchanged.
             */
            private static final long serialVersionUID = 8928003160399642314L;

            /**
             * Wraps the given message directly, with no copy here. deepCopy is the only place a
             * copy is made.
             */
            OutboundMessageImpl(Message solaceMessage) {
                super(solaceMessage);
            }

            /**
             * Private, but still reachable from the enclosing interface's static methods, because
             * they share the same top-level type.
             */
            @Internal
            private BytesXMLMessage getSolaceMessage() {
                return solaceMessage;
            }

            @Internal
            static MessageImpl copyMessageImpl(MessageImpl toClone) {
                // Copies the wrapped generic message, then rewraps the copy in the same subtype as
                // the original. This preserves the message kind: bytes, text, map or stream.
                BytesXMLMessage wrappedMessage = toClone.getWrappedMessage();
                if (wrappedMessage instanceof JCSMPGenericXMLMessage) {
                    JCSMPGenericXMLMessage copy = JCSMPBasicSession.createGenericXMLMessage(
                            (JCSMPGenericXMLMessage)wrappedMessage,
                            true,
                            false
                    );

                    // Subtypes are checked in this order. A MessageImpl subtype not listed here
                    // falls through to the exception.
                    if (toClone instanceof BytesMessageImpl) {
                        return new BytesMessageImpl(copy);
                    } else if (toClone instanceof TextMessageImpl) {
                        return new TextMessageImpl(copy);
                    } else if (toClone instanceof MapMessageImpl) {
                        return new MapMessageImpl(copy);
                    } else if (toClone instanceof StreamMessageImpl) {
                        StreamMessageImpl streamMsg = new StreamMessageImpl(copy);
                        streamMsg.getStream();
                        return streamMsg;
                    }
                }
                // Reached when the wrapped message is not a JCSMPGenericXMLMessage, or when the
                // MessageImpl subtype is none of the four handled above.
                throw new IllegalArgumentException("Not supported message type :" + wrappedMessage.getClass());
            }

            /**
             * Exposes the internal message only for this builder's own wrapper. Any other
             * OutboundMessage implementation is rejected with IllegalArgumentException.
             */
            static BytesXMLMessage toByteMessage(OutboundMessage message) {
                if (message instanceof OutboundMessageImpl) {
                    return ((OutboundMessageImpl)message).solaceMessage;
                }
                throw new IllegalArgumentException("Not supported message type " + message.getClass());
            }

        }
    }
}
