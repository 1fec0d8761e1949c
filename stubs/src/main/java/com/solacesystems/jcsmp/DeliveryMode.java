// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** How a message is delivered. */
public enum DeliveryMode {
	DIRECT, NON_PERSISTENT, PERSISTENT
}
