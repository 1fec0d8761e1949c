// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.BytesMessage;

/** A message whose payload is a byte array, kept as the attachment. */
public class BytesMessageImpl extends MessageImpl implements BytesMessage {

	public BytesMessageImpl(JCSMPGenericXMLMessage wrapped) {
		super(wrapped);
	}

	@Override
	public byte[] getData() {
		return wrapped.attachment == null ? null : wrapped.attachment.clone();
	}

	@Override
	public void setData(byte[] data) {
		wrapped.attachment = data == null ? null : data.clone();
	}
}
