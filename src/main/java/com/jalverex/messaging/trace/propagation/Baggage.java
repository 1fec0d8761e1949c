package com.jalverex.messaging.trace.propagation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Trace baggage carried by a message.
 */
@ProviderType
public interface Baggage
{
}
