// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A local security setup (e.g. a login configuration) failed. */
public class JCSMPSecurityException extends JCSMPException {

	public JCSMPSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
