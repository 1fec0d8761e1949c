// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** The connection to the broker could not be made or was lost. */
public class JCSMPTransportException extends JCSMPException {

	public JCSMPTransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
