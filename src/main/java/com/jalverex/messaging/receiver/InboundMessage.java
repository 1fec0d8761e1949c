package com.jalverex.messaging.receiver;

import com.jalverex.messaging.Message;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A message received from the broker.
 */
@ProviderType
public interface InboundMessage extends Message {

    /**
     * @return {@code true} if the broker delivered this message before, e.g. to a receiver that terminated without
     * acknowledging it
     */
    boolean isRedelivered();

    /**
     * @return name of the topic the message was published to, or {@code null}
     */
    String getDestinationName();

    /**
     * @return the broker's id of this spooled message, usable for {@code ReplayStrategy.replicationGroupMessageIdBased},
     * or {@code null} for a message that was not spooled
     */
    String getReplicationGroupMessageId();
}
