// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

/** A message whose payload is a stream of values; the library never creates one. */
public class StreamMessageImpl extends MessageImpl {

	public StreamMessageImpl(JCSMPGenericXMLMessage wrapped) {
		super(wrapped);
	}

	public Object getStream() {
		throw new UnsupportedOperationException("StreamMessageImpl.getStream");
	}
}
