package com.jalverex.messaging.receiver;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.config.MessageAcknowledgementConfiguration.Outcome;

import java.util.concurrent.ExecutorService;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Receives the messages spooled to a queue, and acknowledges or settles them.
 * <p>
 * Messages are taken either one at a time with {@link #receiveMessage()} or handed to a {@link MessageHandler}
 * with {@link #receiveAsync(MessageHandler)}. With client acknowledgement (the default) a message stays on the
 * queue until {@link #ack(InboundMessage)} or {@link #settle(InboundMessage, Outcome)}; unsettled messages are
 * delivered again, marked redelivered, once the receiver terminates.
 */
@ProviderType
public interface PersistentMessageReceiver extends MessageReceiver {

    @Override
    PersistentMessageReceiver start() throws PubSubPlusClientException;

    /**
     * Waits for the next message.
     *
     * @return the next message, or {@code null} once the receiver terminated
     * @throws IllegalStateException if the receiver is not running
     * @throws PubSubPlusClientException.RequestInterruptedException if the waiting thread is interrupted
     */
    InboundMessage receiveMessage() throws PubSubPlusClientException;

    /**
     * Waits at most {@code timeout} ms for the next message.
     *
     * @param timeout time to wait in milliseconds
     * @return the next message, or {@code null} if none came in time or the receiver terminated
     * @throws IllegalStateException if the receiver is not running
     */
    InboundMessage receiveMessage(long timeout) throws PubSubPlusClientException;

    /**
     * Hands every message, one after the other, to the handler on a thread of the receiver.
     *
     * @param messageHandler the handler
     * @throws IllegalStateException if the receiver terminated or already delivers asynchronously
     */
    void receiveAsync(MessageHandler messageHandler) throws PubSubPlusClientException;

    /**
     * Hands every message to the handler, run by the given executor.
     *
     * @param messageHandler  the handler
     * @param executorService runs the handler
     * @throws IllegalStateException if the receiver terminated or already delivers asynchronously
     */
    void receiveAsync(MessageHandler messageHandler, ExecutorService executorService) throws PubSubPlusClientException;

    /**
     * Acknowledges the message: the broker removes it from the queue.
     *
     * @param message a message received by this receiver
     */
    void ack(InboundMessage message) throws PubSubPlusClientException;

    /**
     * Settles the message: {@link Outcome#ACCEPTED} acknowledges it, {@link Outcome#FAILED} has it delivered again,
     * {@link Outcome#REJECTED} drops it. The latter two must have been required when the receiver was built.
     *
     * @param message a message received by this receiver
     * @param outcome the outcome
     * @throws IllegalArgumentException if the outcome was not required at build
     */
    void settle(InboundMessage message, Outcome outcome) throws PubSubPlusClientException;
}
