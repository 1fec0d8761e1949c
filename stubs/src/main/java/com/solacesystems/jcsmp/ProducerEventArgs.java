// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A producer event; the stand-in raises none. */
public class ProducerEventArgs {
}
