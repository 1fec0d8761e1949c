// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A message whose payload is a byte array. */
public interface BytesMessage extends Message {

	/** A copy of the payload, or null. */
	byte[] getData();

	/** Sets a copy of the payload as the attachment. */
	void setData(byte[] data);
}
