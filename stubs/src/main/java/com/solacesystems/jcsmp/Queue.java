// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A queue: an endpoint that messages can also be sent to directly. */
public interface Queue extends Endpoint, Destination {
}
