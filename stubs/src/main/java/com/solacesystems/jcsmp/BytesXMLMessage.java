// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A message that may carry binary content. */
public interface BytesXMLMessage extends XMLMessage {

	/** The binary content, or null when there is none. */
	byte[] getBytes();
}
