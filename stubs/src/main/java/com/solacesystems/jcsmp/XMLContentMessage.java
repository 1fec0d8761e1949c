// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A message whose payload is an XML document; the library reads it through {@link #getAttachmentByteBuffer()}. */
public interface XMLContentMessage extends Message {
}
