// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Told of the outcome of sent messages by message id. */
public interface JCSMPStreamingPublishEventHandler {
	void handleError(String messageId, JCSMPException cause, long timestamp);

	void responseReceived(String messageId);
}
