// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Thrown when a blocking call is interrupted. */
public class JCSMPInterruptedException extends JCSMPException {

	public JCSMPInterruptedException(String message, Throwable cause) {
		super(message, cause);
	}
}
