// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A topic: levels separated by '/'; as a subscription it may hold wildcards. */
public interface Topic extends Destination, Subscription {
}
