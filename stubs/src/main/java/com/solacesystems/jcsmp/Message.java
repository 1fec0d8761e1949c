// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A message of one of the typed kinds (bytes, text, map). */
public interface Message extends BytesXMLMessage {
}
