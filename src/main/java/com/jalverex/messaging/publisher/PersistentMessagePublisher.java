package com.jalverex.messaging.publisher;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.PubSubPlusClientException.MessageDestinationDoesNotExistException;
import com.jalverex.messaging.PubSubPlusClientException.MessageNotAcknowledgedByBrokerException;
import com.jalverex.messaging.PubSubPlusClientException.MessageRejectedByBrokerException;
import com.jalverex.messaging.PubSubPlusClientException.PublisherOverflowException;
import com.jalverex.messaging.PubSubPlusClientException.TimeoutException;
import com.jalverex.messaging.resources.Topic;
import com.jalverex.messaging.util.CompletionListener;
import com.jalverex.messaging.util.ManageablePublisher;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.osgi.annotation.versioning.ProviderType;

/**
 * {@link PersistentMessagePublisher} is responsible for publishing Persistent messages to a Topic.
 * The return status of these methods indicates if the message was received by broker on a topic
 * or there has been an error.<br>
 * For an asynchronous execution see, {@link PersistentMessagePublisher#setMessagePublishReceiptListener}
 * and its {@link PublishReceipt}.<br>
 * Also, user can assign a correlationTag from application layer for an asynchronous message.
 * This tag will be paired later with its Message ID and returned in the {@link PublishReceipt}.
 * This is required to identify a particular message in the response.<br>
 * Plus user can use function {@link MessagePublisher#notifyWhenPublisherIsReadyToReceiveMessages}
 * to get the approval to send a publish receipt to its response queue.
 * <p>
 * It's recommended to use {@link OutboundMessageBuilder} to build outbound message with default message properties.
 * For more information about message acknowledgement method, refer to publishing and subscribing chapter.
 *
 * @see MessagePublisher#notifyWhenPublisherIsReadyToReceiveMessages
 * @see PersistentMessagePublisher#publishAwaitAcknowledgement
 */
@ProviderType
public interface PersistentMessagePublisher extends MessagePublisher {

    /**
     * Narrows the inherited return type so callers get persistent-publisher info without a cast.
     */
    @Override
    ManageablePublisher.PersistentPublisherInfo publisherInfo();

    /**
     * Prior to any Async send, MessagePublishReceiptListener has to be assigned (from non-blocking API).
     *
     * @return the object of Async PersistentMessagePublisher.
     */
    @Override
    PersistentMessagePublisher start();

    /**
     * Re-declared from MessagePublisher; T is chosen by the caller.
     */
    @Override
    <T> CompletableFuture <T> startAsync() throws PubSubPlusClientException;

    /**
     * Re-declared from MessagePublisher; the listener receives the outcome of the asynchronous
     * start.
     */
    @Override
    <T> void startAsync(CompletionListener <T> completionListener)
            throws PubSubPlusClientException, IllegalStateException;

    /**
     * Assigns an Async MessageReceiptListener. If Persistent publisher is configured
     * to work in a Non-Blocking mode, it is required to provide a Async BiFunction to process the messages
     * The listener is called when an acknowledgment is received from the broker (PersistentPublisher) or when exception
     * happen.
     *
     * @param messageReceiptListener {@link MessagePublishReceiptListener} a listener that will be called with
     *                               {@link PublishReceipt}
     */
    void setMessagePublishReceiptListener(MessagePublishReceiptListener messageReceiptListener);

    /**
     * Publishes a message to Solace Messaging.
     * This operation may return successfully at the time when the message has been received by broker.
     *
     * @param payload - a byte array that contains the data
     * @param topic   - {@link Topic} instance, The topic of the exchange point used to decide where to place the message
     * @throws IllegalArgumentException   if any of the method variables is null.
     * @throws IllegalStateException      when persistent publisher is not started
     * @throws PublisherOverflowException internal buffer reached its capacity.
     * @throws PubSubPlusClientException  if break happens in sending message to broker and number of retrials have been exceeded.
     */
    void publish(
            byte[] payload,
            Topic topic
    ) throws PubSubPlusClientException,
                     IllegalStateException,
                     IllegalArgumentException,
                     PublisherOverflowException;

    /**
     * Publishes a message to Solace Messaging.
     * This operation may return successfully at the time when the message has been received by broker.
     *
     * @param payload    - a byte array that contains the data
     * @param topic      - {@link Topic} instance, The topic of the exchange point used to decide where to place the message
     * @param userContext - the object to be paired with outcome message and available in the {@link PublishReceipt}
     *                   (useful with using async send capability).
     * @throws IllegalArgumentException   if any of the method variables is null.
     * @throws IllegalStateException      when persistent publisher is not started
     * @throws PublisherOverflowException internal buffer reached its capacity.
     * @throws PubSubPlusClientException  if break happens in sending message to broker and number of retrials have been exceeded.
     */
    void publish(
            byte[] payload,
            Topic topic,
            Object userContext
    ) throws PubSubPlusClientException,
                     IllegalStateException,
                     IllegalArgumentException,
                     PublisherOverflowException;

    /**
     * Publishes a message to Solace Messaging.
     * This operation may return successfully at the time when the message has been received by broker.
     *
     * @param payload - a byte array that contains the data
     * @param topic   - {@link Topic} instance, The topic of the exchange point used to decide where to place the message
     * @throws IllegalArgumentException   if any of the method variables is null.
     * @throws IllegalStateException      when persistent publisher is not started
     * @throws PublisherOverflowException internal buffer reached its capacity.
     * @throws PubSubPlusClientException  if break happens in sending message to broker and number of retrials have been exceeded.
     */
    void publish(
            String payload,
            Topic topic
    ) throws PubSubPlusClientException,
                     IllegalStateException,
                     IllegalArgumentException,
                     PublisherOverflowException;

    /**
     * Publishes a message to Solace Messaging.
     * This operation may return successfully at the time when the message has been received by broker.
     *
     * @param payload    - a byte array that contains the data
     * @param topic      - {@link Topic} instance, The topic of the exchange point used to decide where to place the message
     * @param userContext - the object to be paired with outcome message and available in the {@link PublishReceipt}
     *                   (useful with using async send capability).
     * @throws IllegalArgumentException   if any of the method variables is null.
     * @throws IllegalStateException      when persistent publisher is not started
     * @throws PublisherOverflowException internal buffer reached its capacity.
     * @throws PubSubPlusClientException  if break happens in sending message to broker and number of retrials have been exceeded.
     */
    void publish(
            String payload,
            Topic topic,
            Object userContext
    ) throws PubSubPlusClientException,
                     IllegalStateException,
                     IllegalArgumentException,
                     PublisherOverflowException;

    /**
     * Publishes a message to Solace Messaging.
     * This operation may return successfully at the time when the message has been received by broker.
     *
     * @param message - {@link OutboundMessage}- a formatted object that contains the data for a
     *                {@link PersistentMessagePublisher}
     * @param topic   - {@link Topic} to add
     * @throws IllegalArgumentException   if any of the method variables is null.
     * @throws IllegalStateException      if publisher has not been started or has been terminated.
     * @throws PublisherOverflowException internal buffer reached its capacity.
     * @throws PubSubPlusClientException  if break happens in sending message to broker and number of retrials have been exceeded.
     * @see PersistentMessagePublisher#publish
     */
    void publish(
            OutboundMessage message,
            Topic topic
    ) throws PubSubPlusClientException,
                     IllegalStateException,
                     IllegalArgumentException,
                     PublisherOverflowException;

    /**
     * Publishes a message to Solace Messaging.
     * This operation may return successfully at the time when the message has been received by broker.
     *
     * @param message    - {@link OutboundMessage}- a formatted object that contains the data for a
     *                   {@link PersistentMessagePublisher}
     * @param topic      - {@link Topic} to add
     * @param userContext - the object to be paired with outcome message and available in the {@link PublishReceipt}
     *                   (useful with using async API).
     * @throws IllegalArgumentException   if any of the method variables is null.
     * @throws IllegalStateException      if publisher has not been started or has been terminated.
     * @throws PublisherOverflowException internal buffer reached its capacity.
     * @throws PubSubPlusClientException  if break happens in sending message to broker and number of retrials have been exceeded.
     * @see PersistentMessagePublisher#publish
     */
    void publish(
            OutboundMessage message,
            Topic topic,
            Object userContext
    ) throws PubSubPlusClientException,
                     IllegalStateException,
                     IllegalArgumentException,
                     PublisherOverflowException;

    /**
     * Publishes a message to Solace Messaging.
     * This operation may return successfully at the time when the message has been received by broker.
     *
     * @param message              - {@link OutboundMessage}- a formated object that contains the data for a
     *                             {@link PersistentMessagePublisher}
     * @param topic                - {@link Topic}
     * @param userContext           - the object to be paired with outcome message and available in the {@link PublishReceipt}
     *                             (useful with using async API).
     * @param additionalProperties - {@link Properties} represents a set of application specific
     *                             {@link SDTMap.Entry <String,
     *Object>} instances, it is possible to use this properties to send multiple {@link
     *SDTMap.Entry} at once. Merge {@link SDTMap.Entry}
     *                             from additionalProperties with {@link SDTMap.Entry} already added to message
     *                             via {@link OutboundMessageBuilder#withProperty(String, String)}.<br><br>
     *                             <b><u>IMPORTANT NOTE:</u></b> If any of {@link SDTMap.Entry} key in
     *                             additionalProperties are existing in current user properties of {@link OutboundMessage},
     *                             the value will be overwritten with a new {@link SDTMap.Entry} value.
     * @throws IllegalArgumentException   if any of the method variables is null.
     * @throws IllegalStateException      if publisher has not been started or has been terminated.
     * @throws PublisherOverflowException internal buffer reached its capacity.
     * @throws PubSubPlusClientException  if break happens in sending message to broker and number of retrials have been exceeded.
     * @see PersistentMessagePublisher#publish
     */
    void publish(
            OutboundMessage message,
            Topic topic,
            Object userContext,
            Properties additionalProperties
    ) throws PubSubPlusClientException,
                     IllegalStateException,
                     IllegalArgumentException,
                     PublisherOverflowException;

    /**
     * This blocking operation will return successfully when the message has been received by broker or had thrown an exception.
     *
     * @param message       - {@link OutboundMessage}- a formated object that contains the data for a
     *                      {@link PersistentMessagePublisher}
     * @param topic         - {@link Topic} to add
     * @param timeoutMillis - time to wait for the Acknowledgment from Broker in milliseconds.
     * @throws TimeoutException      if producer will not receive the acknowledge within timeout.
     * @see PersistentMessagePublisher#publish
     */
    void publishAwaitAcknowledgement(
            OutboundMessage message,
            Topic topic,
            long timeoutMillis
    ) throws TimeoutException,
                     MessageRejectedByBrokerException,
                     PublisherOverflowException,
                     MessageDestinationDoesNotExistException,
                     MessageNotAcknowledgedByBrokerException,
                     PubSubPlusClientException,
                     InterruptedException;

    /**
     * This blocking operation will return successfully when the message has been received by broker or had thrown an exception.
     *
     * @param message              - {@link OutboundMessage}- a formated object that contains the data for a
     *                             {@link PersistentMessagePublisher}.
     * @param topic                - {@link Topic} to add.
     * @param timeoutMillis        - time to wait for the Acknowledgment from Broker in milliseconds.
     * @param additionalProperties - {@link Properties} represents a set of application specific
     *                             {@link SDTMap.Entry <String,
     *Object>} instances, it is possible to use this properties to send multiple {@link
     *SDTMap.Entry} at once. Merge {@link SDTMap.Entry}
     *                             from additionalProperties with {@link SDTMap.Entry} already added to message
     *                             via {@link OutboundMessageBuilder#withProperty(String, String)}.<br><br>
     *                             <b><u>IMPORTANT NOTE:</u></b> If any of {@link SDTMap.Entry} key in
     *                             additionalProperties are existing in current user properties of {@link OutboundMessage},
     *                             the value will be overwritten with a new {@link SDTMap.Entry} value.
     * @throws TimeoutException      if producer will not receive the acknowledgement within timeout.
     * @see PersistentMessagePublisher#publish
     */
    void publishAwaitAcknowledgement(
            OutboundMessage message,
            Topic topic,
            long timeoutMillis,
            Properties additionalProperties
    ) throws TimeoutException,
                     MessageRejectedByBrokerException,
                     PublisherOverflowException,
                     MessageDestinationDoesNotExistException,
                     MessageNotAcknowledgedByBrokerException,
                     PubSubPlusClientException,
                     InterruptedException;

    /**
     * Callback Listener interface to receive message receipts from the {@link PersistentMessagePublisher}
     * and notify when async delivery is confirmed.
     * <p>
     * The class that is interested in processing a message Receipt event string implements this
     * listener interface.
     * {@link PersistentMessagePublisher#setMessagePublishReceiptListener(MessagePublishReceiptListener)} method is
     * used to register
     * the instance with the empty constructor.
     * </p>
     * For Async Send API, see {@link PersistentMessagePublisher#publish}
     */
    @FunctionalInterface
    interface MessagePublishReceiptListener {

        /**
         * This method will be triggered when asynchronous save of a message succeeded or event happening on a message send
         * will follow.
         * <p>
         * <br><br>
         * <b>NOTE:</b> {@link com.jalverex.messaging.PubSubPlusClientException.PublisherOverflowException}
         * will be triggered by method send if
         * the send broker is busy and the internal buffer has reached its capacity.
         *
         * @param publishReceipt - {@link PublishReceipt} is the event which is returned after msg has been ack-ed by broker
         *                       and stored in its internal memory.
         */
        void onPublishReceipt(PublishReceipt publishReceipt);
    }

    /**
     * This is a message Receipt entity, used to encapsulate  a single message that has been successfully saved by broker
     * into its storage with the Receipt details (exceptions, failed message...) or any exception may happen during sending.
     * This data is returned in a {@link MessagePublishReceiptListener}
     */
    @ProviderType
    class PublishReceipt implements Serializable {

        /**
         * A fixed serialVersionUID keeps serialized receipts readable between builds while the
         * field layout stays compatible.
         */
        private static final long serialVersionUID = -7294450932106561755L;
        private final OutboundMessage message;
        private final long timeStamp;
        private final PubSubPlusClientException exception;
        /**
         * All fields except userContext are final and serialized. userContext is transient and
         * non-final because readObject reassigns it.
         */
        private final boolean persisted;
        /**
         * Not serialized; reset to null when the receipt is deserialized.
         */
        private transient Object userContext;

        /**
         * Only code in this package creates receipts. Nothing is null-checked, and nothing ties
         * persisted to whether an exception is present.
         */
        PublishReceipt(
                OutboundMessage message,
                PubSubPlusClientException exception,
                long timeStamp,
                boolean persisted,
                Object userContext
        ) {
            super();
            this.message = message;
            this.timeStamp = timeStamp;
            this.exception = exception;
            this.persisted = persisted;
            this.userContext = userContext;
        }


        /**
         * Leaves userContext null. Such a receipt is indistinguishable from one that lost its
         * context through deserialization.
         */
        PublishReceipt(
                OutboundMessage message,
                PubSubPlusClientException exception,
                long timestamp,
                boolean persisted
        ) {
            this(message,
                 exception,
                 timestamp,
                 persisted,
                 null
            );
        }

        /**
         * @return Object userContext or null if the receipt was deserialized or
         * no user context was given with the publish call.
         */
        public Object getUserContext() {
            // Null either when no context was passed or after deserialization. A caller cannot
            // tell which case applies.
            return userContext;
        }

        /**
         * The time in milliseconds when a message was either acknowledged to be processed by broker or an error was reported by broker.
         *
         * @return the time stamp in milliseconds
         */
        public long getTimeStamp() {
            // Whatever the constructor was given. Unlike FailedPublishEvent, there is no overload
            // that stamps the current time.
            return timeStamp;
        }

        /**
         * The message payload instance sent with the publish request
         *
         * @return the published message
         */
        public OutboundMessage getMessage() {
            return message;
        }

        /**
         * The error details for a failed message or an exception that has occured duirng sending (e.g. setIO)
         * May be null if a message has been successfull or the sending has not been completed.
         *
         * @return the exception or null
         */
        public PubSubPlusClientException getException() {
            // This class does not check that the exception and the persisted flag agree.
            return exception;
        }

        /**
         * flag indicating if a message has been successfully saved by broker and can be removed from useres' internal
         * buffers.
         *
         * @return true if the message was persisted
         */
        public boolean isPersisted() {
            // Read it independently of getException, since both are stored exactly as passed to
            // the constructor.
            return persisted;
        }


        @Override
        public String toString() {
            // The message is included here, unlike FailedPublishEvent.toString. userContext's own
            // toString is never called; only its class name and a hex hash appear.
            return "PublishReceipt{" +
                    "message=" + message +
                    ", timeStamp=" + timeStamp +
                    ", exception=" + exception +
                    ", persisted=" + persisted +
                    ", userContext=" + (userContext == null ? "null" : userContext.getClass()
                                                                                  .getName() +
                    "@" +
                    Integer.toHexString(userContext.hashCode())) +
                    '}';
        }

        /**
         * Custom deserialization so that userContext is always null on a deserialized receipt.
         * This holds even if the field later gets an initializer.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // Must run first. It restores the final non-transient fields from the stream in the
            // default format.
            in.defaultReadObject();
            // userContext never comes back from a stream, so it does not need to be Serializable.
            userContext = null;
        }
    }

}
