package com.jalverex.messaging.resources;

import com.jalverex.messaging.util.internal.Validation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A topic to publish messages to, e.g. {@code Topic.of("orders/eu/new")}. Levels are separated by
 * '/'.
 */
@ProviderType
public final class Topic implements Destination, com.solacesystems.jcsmp.Topic {

    private static final long serialVersionUID = 3530460932106561755L;

    private final String name;

    private Topic(String name) {
        this.name = name;
    }

    /**
     * Creates a topic.
     *
     * @param topicName the topic name
     * @return the topic
     * @throws IllegalArgumentException if the name is null or empty
     */
    public static Topic of(String topicName) {
        Validation.nullOrEmptyIllegal(topicName, "Topic name can't be null or empty");
        return new Topic(topicName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Topic{name=" + name + '}';
    }
}
