// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A broker endpoint that spools messages. */
public interface Endpoint extends java.io.Serializable {
	String getName();

	boolean isDurable();
}
