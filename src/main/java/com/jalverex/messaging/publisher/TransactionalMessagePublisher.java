package com.jalverex.messaging.publisher;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.resources.Topic;
import com.jalverex.messaging.util.CompletionListener;
import com.jalverex.messaging.util.internal.Internal;

import java.util.concurrent.CompletableFuture;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Transactional message publisher interface to be used within transactions.
 * <p>
 * {@code TransactionalMessagePublisher} extends {@link MessagePublisher} and adds a
 * {@link #publish(OutboundMessage, Topic)} publish method.
 */
@Internal
@ProviderType
public interface TransactionalMessagePublisher extends MessagePublisher {

    /**
     * Starts the publisher and prepares the publisher resources (for example, buffer) for interaction.
     *
     * @return the started transactional message publisher
     */
    @Override
    TransactionalMessagePublisher start();

    /**
     * Starts the publisher asynchronously and prepares the publisher resources (for example, buffer) for interaction.
     * <p>
     * This method returns a future that can be waited on or used for adding listeners which will
     * trigger on publisher start action completion.
     *
     * @param <TransactionalMessagePublisher> the type of the started publisher
     * @return a {@link CompletableFuture} representing pending completion of the publisher start action.
     * @throws PubSubPlusClientException if the start could not be initiated
     * @see #start()
     */
    @Override
    <TransactionalMessagePublisher> CompletableFuture<TransactionalMessagePublisher> startAsync() throws PubSubPlusClientException;

    /**
     * Starts the publisher asynchronously and prepares the publisher resources (for example, buffer) for interaction.
     * <p>
     * The passed completion listener is called when the start operation is complete.
     *
     * @param listener the start operation completion listener.
     * @throws PubSubPlusClientException if the start could not be initiated
     * @throws IllegalStateException     if the publisher is in a state that does not allow starting
     * @see #start()
     */
    @Override
    <TransactionalMessagePublisher> void startAsync(CompletionListener<TransactionalMessagePublisher> listener) throws PubSubPlusClientException,
            IllegalStateException;

    /**
     * Publishes new message
     *
     * @param message       the message to publish
     * @param destination the destination on which to publish the message
     * @throws PubSubPlusClientException if the message could not be published
     */
    void publish(OutboundMessage message, Topic destination) throws PubSubPlusClientException;
}
