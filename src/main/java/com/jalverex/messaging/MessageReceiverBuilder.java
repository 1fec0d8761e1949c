package com.jalverex.messaging;

import com.jalverex.messaging.resources.TopicSubscription;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configuration common to the receiver builders. Each call only records a setting; the settings are combined when
 * the receiver is built.
 */
@ProviderType
public interface MessageReceiverBuilder
{
	/**
	 * Topic subscriptions the receiver adds when it starts; for a queue receiver they are added to the queue.
	 *
	 * @param subscriptions the subscriptions; null entries are skipped
	 * @return this builder
	 */
	MessageReceiverBuilder withSubscriptions(TopicSubscription... subscriptions);

	/**
	 * Configures the receiver from properties; properties a receiver does not support are ignored.
	 *
	 * @param configuration the properties
	 * @return this builder
	 */
	MessageReceiverBuilder fromProperties(Properties configuration);
}
