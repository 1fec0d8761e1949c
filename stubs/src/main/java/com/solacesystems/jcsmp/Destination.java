// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Where a message is sent: a topic or a queue. */
public interface Destination extends java.io.Serializable {
	String getName();
}
