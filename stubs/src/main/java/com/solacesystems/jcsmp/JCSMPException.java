// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Base of the session layer's checked exceptions. */
public class JCSMPException extends Exception {

	public JCSMPException(String message) {
		super(message);
	}

	public JCSMPException(String message, Throwable cause) {
		super(message, cause);
	}
}
