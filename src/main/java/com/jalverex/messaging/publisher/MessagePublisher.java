package com.jalverex.messaging.publisher;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.util.CompletionListener;
import com.jalverex.messaging.util.LifecycleControl;
import com.jalverex.messaging.util.ManageablePublisher;

import java.util.concurrent.CompletableFuture;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Common part of all message publishers: readiness, management information, and the synchronous
 * and asynchronous life cycle.
 */
@ProviderType
public interface MessagePublisher extends PublisherHealthCheck, ManageablePublisher, LifecycleControl {

    /**
     * Starts the publisher asynchronously.
     *
     * @param <T> the type of the started publisher
     * @return a future completed with the publisher once started
     * @throws PubSubPlusClientException if the start could not be initiated
     */
    <T> CompletableFuture<T> startAsync() throws PubSubPlusClientException;

    /**
     * Starts the publisher asynchronously and tells the listener the outcome.
     *
     * @param listener the start completion listener
     * @param <T>      the type of the started publisher
     * @throws PubSubPlusClientException if the start could not be initiated
     * @throws IllegalStateException     if the publisher can't be started
     */
    <T> void startAsync(CompletionListener<T> listener) throws PubSubPlusClientException, IllegalStateException;

    /**
     * Terminates the publisher, waiting at most {@code gracePeriod} ms for buffered messages.
     *
     * @param gracePeriod grace period in milliseconds, at least 1
     * @return a future completed once terminated, failed with
     * {@link PubSubPlusClientException.IncompleteMessageDeliveryException} if messages were lost
     * @throws PubSubPlusClientException if the termination could not be initiated
     * @throws IllegalStateException     if the publisher can't be terminated
     */
    CompletableFuture<Void> terminateAsync(long gracePeriod) throws PubSubPlusClientException, IllegalStateException;

    /**
     * Terminates the publisher and tells the listener the outcome.
     *
     * @param listener    the termination completion listener
     * @param gracePeriod grace period in milliseconds, at least 1
     * @throws PubSubPlusClientException if the termination could not be initiated
     * @throws IllegalStateException     if the publisher can't be terminated
     */
    void terminateAsync(CompletionListener<Void> listener, long gracePeriod) throws PubSubPlusClientException, IllegalStateException;
}
