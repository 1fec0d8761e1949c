// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** The session properties are not usable. */
public class InvalidPropertiesException extends JCSMPException {

	public InvalidPropertiesException(String message) {
		super(message);
	}
}
