package com.jalverex.messaging.resources;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A topic subscription served from a cache; persistent receivers refuse it.
 */
@ProviderType
public interface CachedTopicSubscription extends TopicSubscription {
}
