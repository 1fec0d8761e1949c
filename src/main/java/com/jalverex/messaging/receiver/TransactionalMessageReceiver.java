package com.jalverex.messaging.receiver;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.util.CompletionListener;
import com.jalverex.messaging.util.internal.Internal;

import java.util.concurrent.CompletableFuture;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The TransactionalMessageReceiver is used to receive messages from a PubSub+ broker as a part of a transaction.
 * <p>
 * Clients of {@code TransactionalMessageReceiver}s should invoke {@link #start}, {@link #startAsync()} or {@link #startAsync(CompletionListener)} only when any needed
 * Subscriptions have been added.
 * <p>
 */
@Internal
@ProviderType
public interface TransactionalMessageReceiver extends MessageReceiver, ReceiverSubscriptions, AsyncReceiverSubscriptions {

    // -------------------------------------------------------------------------
    // START
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    TransactionalMessageReceiver start() throws PubSubPlusClientException;

    /**
     * {@inheritDoc}
     */
    @Override
    CompletableFuture<TransactionalMessageReceiver> startAsync();

    /**
     * {@inheritDoc}
     */
    @Override
    <TransactionalMessageReceiver> void startAsync(CompletionListener<TransactionalMessageReceiver> startListener) throws PubSubPlusClientException, IllegalStateException;

    // -------------------------------------------------------------------------
    // RECEIVER DATA PROCESSING
    // -------------------------------------------------------------------------

    /**
     * Receive an {@code InboundMessage} from Solace messaging on this thread.
     *
     * @return the inbound message.
     * @throws PubSubPlusClientException Underlying messaging errors.
     */
    InboundMessage receiveMessage() throws PubSubPlusClientException;
}
