package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.util.TypedProperties;

import java.util.ArrayList;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Internal session property names that have no constant of their own in the session layer's
 * property class. The two client channel names are flattened channel settings, written like
 * ClientChannelProperties_CompressionLevel, for the session layer's client channel.
 */
@Internal
@ProviderType
public final class ExtendedSolaceProperties {

    /**
     * Number of attempts to establish the first connection (int).
     */
    public static final String CLIENT_CHANNEL_CONNECT_RETRIES = "ClientChannelProperties_ConnectRetries";

    /**
     * Timeout of one connection attempt in milliseconds (int).
     */
    public static final String CLIENT_CHANNEL_CONNECT_TIMEOUT_IN_MILLIS = "ClientChannelProperties_ConnectTimeoutInMillis";

    private ExtendedSolaceProperties() {
    }

    /**
     * Session properties to drop from a configuration before the given properties are merged into
     * it. No property of this build overrides another one under a different name, so the list is
     * empty.
     *
     * @param fromProperties properties about to be merged
     * @return names of the session properties that conflict with them
     */
    public static List<String> calculateConflictingProperties(TypedProperties fromProperties) {
        Validation.nullIllegal(fromProperties, "'null' is an illegal fromProperties value.");
        return new ArrayList<>();
    }
}
