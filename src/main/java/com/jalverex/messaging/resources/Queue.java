package com.jalverex.messaging.resources;

import com.jalverex.messaging.util.internal.Validation;

import java.io.Serializable;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A queue on the broker that a persistent receiver consumes from.
 */
@ProviderType
public final class Queue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final boolean durable;
    private final boolean exclusivelyAccessible;

    private Queue(final String name, final boolean durable, final boolean exclusivelyAccessible) {
        Validation.nullOrEmptyIllegal(name, "Queue name can't be null or empty");
        this.name = name;
        this.durable = durable;
        this.exclusivelyAccessible = exclusivelyAccessible;
    }

    /**
     * @param queueName name of the queue
     * @return a durable queue that delivers to one receiver at a time
     */
    public static Queue durableExclusiveQueue(final String queueName) {
        return new Queue(queueName, true, true);
    }

    /**
     * @param queueName name of the queue
     * @return a durable queue that shares its messages among its receivers
     */
    public static Queue durableNonExclusiveQueue(final String queueName) {
        return new Queue(queueName, true, false);
    }

    /**
     * @param queueName name of the queue
     * @return a queue that lives only as long as its receiver, delivering to it alone
     */
    public static Queue nonDurableExclusiveQueue(final String queueName) {
        return new Queue(queueName, false, true);
    }

    public String getName() {
        return name;
    }

    public boolean isDurable() {
        return durable;
    }

    public boolean isExclusivelyAccessible() {
        return exclusivelyAccessible;
    }
}
