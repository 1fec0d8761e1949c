package com.jalverex.messaging.util.internal;

import org.osgi.annotation.versioning.ProviderType;

/**
 * API-side counters that the session statistics do not hold; their values come from the
 * {@link com.jalverex.messaging.util.Manageable.ApiMetricsCollector}.
 */
@Internal
@ProviderType
public enum NextGenStatType {
    INTERNAL_DISCARD_NOTIFICATIONS,
    PUBLISH_MESSAGES_TERMINATION_DISCARDED,
    PUBLISH_MESSAGES_BACKPRESSURE_DISCARDED,
    RECEIVED_MESSAGES_TERMINATION_DISCARDED,
    RECEIVED_MESSAGES_BACKPRESSURE_DISCARDED
}
