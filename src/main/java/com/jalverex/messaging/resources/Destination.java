package com.jalverex.messaging.resources;

import java.io.Serializable;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Where a message is published to.
 */
@ProviderType
public interface Destination extends Serializable {
}
