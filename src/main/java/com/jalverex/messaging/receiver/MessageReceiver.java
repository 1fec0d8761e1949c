package com.jalverex.messaging.receiver;

import com.jalverex.messaging.Message;
import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.util.CompletionListener;
import com.jalverex.messaging.util.LifecycleControl;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.BytesXMLMessage;

import java.util.concurrent.CompletableFuture;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Common part of the message receivers: the synchronous and asynchronous life cycle, the message handler and the
 * received message.
 */
@ProviderType
public interface MessageReceiver extends LifecycleControl {

    /**
     * Starts the receiver asynchronously.
     *
     * @param <T> the type of the started receiver
     * @return a future completed with the receiver once started, or failed with the reason
     * @throws PubSubPlusClientException if the start could not be initiated
     */
    <T> CompletableFuture<T> startAsync() throws PubSubPlusClientException;

    /**
     * Starts the receiver asynchronously and tells the listener the outcome.
     *
     * @param listener the start completion listener
     * @param <T>      the type of the started receiver
     * @throws PubSubPlusClientException if the start could not be initiated
     * @throws IllegalStateException     if the receiver can't be started
     */
    <T> void startAsync(CompletionListener<T> listener) throws PubSubPlusClientException, IllegalStateException;

    /**
     * Terminates the receiver asynchronously, giving the application at most {@code gracePeriod} ms to take the
     * messages already received.
     *
     * @param gracePeriod grace period in milliseconds
     * @return a future completed once terminated
     */
    CompletableFuture<Void> terminateAsync(long gracePeriod);

    /**
     * Terminates the receiver asynchronously and tells the listener the outcome.
     *
     * @param listener    the termination completion listener
     * @param gracePeriod grace period in milliseconds
     */
    void terminateAsync(CompletionListener<Void> listener, long gracePeriod);

    /**
     * Callback for messages received asynchronously.
     */
    @FunctionalInterface
    interface MessageHandler {

        /**
         * @param message the received message
         */
        void onMessage(InboundMessage message);
    }

    /**
     * A received message, wrapping the session layer's message.
     */
    @Internal
    @ProviderType
    class InboundMessageImpl extends Message.SolaceMessageImpl implements InboundMessage {

        private static final long serialVersionUID = 1L;

        /**
         * Set when messages before this one were dropped by a receiver buffer.
         */
        private volatile boolean discardIndication;

        private InboundMessageImpl(final BytesXMLMessage message) {
            super(message);
        }

        /**
         * @param message message delivered by the session layer
         * @return the message as the application sees it
         */
        public static InboundMessage toInboundMessage(final BytesXMLMessage message) {
            Validation.nullIllegal(message, "Message can't be null");
            return new InboundMessageImpl(message);
        }

        void indicateDiscard() {
            this.discardIndication = true;
        }

        @Override
        public boolean isRedelivered() {
            return solaceMessage.getRedelivered();
        }

        @Override
        public String getDestinationName() {
            return solaceMessage.getDestination() == null ? null : solaceMessage.getDestination().getName();
        }

        @Override
        public String getReplicationGroupMessageId() {
            return solaceMessage.getReplicationGroupMessageId() == null ? null
                    : solaceMessage.getReplicationGroupMessageId().toString();
        }

        @Override
        public String toString() {
            return "InboundMessageImpl{discardIndication=" + discardIndication + ", " + super.toString() + '}';
        }
    }
}
