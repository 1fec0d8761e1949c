// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Receives a producer's events. */
public interface JCSMPProducerEventHandler {
	void handleEvent(ProducerEventArgs args);
}
