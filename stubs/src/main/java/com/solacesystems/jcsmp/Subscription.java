// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** What a session or an endpoint subscribes to. */
public interface Subscription extends java.io.Serializable {
}
