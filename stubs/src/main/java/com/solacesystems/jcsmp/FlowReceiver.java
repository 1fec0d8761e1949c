// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A consumer bound to an endpoint. */
public interface FlowReceiver extends XMLMessageConsumer {
}
