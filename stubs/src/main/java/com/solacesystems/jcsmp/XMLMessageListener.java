// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Receives the messages of a consumer or flow, and its asynchronous failures. */
public interface XMLMessageListener {
	void onReceive(BytesXMLMessage message);

	void onException(JCSMPException exception);
}
