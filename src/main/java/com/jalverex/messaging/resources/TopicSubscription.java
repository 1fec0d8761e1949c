package com.jalverex.messaging.resources;

import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A topic subscription; levels are separated by {@code /}, {@code *} matches a level (or the rest of one after a
 * prefix) and a final {@code >} matches one or more further levels.
 */
@ProviderType
public interface TopicSubscription {

    /**
     * @return the subscription expression
     */
    String getName();

    /**
     * @param expression subscription expression, e.g. {@code orders/>}
     * @return the topic subscription
     */
    static TopicSubscription of(final String expression) {
        Validation.nullOrEmptyIllegal(expression, "Topic subscription can't be null or empty");
        return new TopicSubscriptionImpl(expression);
    }

    /**
     * The subscription by its expression.
     */
    @Internal
    @ProviderType
    final class TopicSubscriptionImpl implements TopicSubscription {

        private final String name;

        private TopicSubscriptionImpl(final String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
