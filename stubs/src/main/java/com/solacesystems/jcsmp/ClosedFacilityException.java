// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Thrown when a closed session, producer or consumer is used. */
public class ClosedFacilityException extends JCSMPException {

	public ClosedFacilityException(String message) {
		super(message);
	}
}
