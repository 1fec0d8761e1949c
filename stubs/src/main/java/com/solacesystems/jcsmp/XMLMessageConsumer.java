// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Delivers messages to a listener once started. */
public interface XMLMessageConsumer {
	void start() throws JCSMPException;

	void stop();

	void close();
}
