// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Sends messages to destinations. */
public interface XMLMessageProducer {
	void send(BytesXMLMessage message, Destination destination) throws JCSMPException;

	boolean isClosed();

	void close();
}
