package com.jalverex.messaging.trace.propagation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A trace context carried by a message.
 */
@ProviderType
public interface TraceContext
{
}
