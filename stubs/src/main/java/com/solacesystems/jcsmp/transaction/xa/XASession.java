// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.transaction.xa;

/** Named in the session's signatures only; nothing in the library uses it. */
public interface XASession {
}
