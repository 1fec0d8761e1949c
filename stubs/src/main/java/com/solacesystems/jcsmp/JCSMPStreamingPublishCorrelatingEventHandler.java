// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Told of the outcome of sent messages by their correlation key; timestamps are epoch milliseconds. */
public interface JCSMPStreamingPublishCorrelatingEventHandler extends JCSMPStreamingPublishEventHandler {
	void responseReceivedEx(Object key);

	void handleErrorEx(Object key, JCSMPException cause, long timestamp);
}
