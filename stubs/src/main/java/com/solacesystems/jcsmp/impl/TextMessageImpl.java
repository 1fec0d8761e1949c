// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.TextMessage;

import java.nio.charset.StandardCharsets;

/** A message whose payload is text, kept as the UTF-8 attachment. */
public class TextMessageImpl extends MessageImpl implements TextMessage {

	public TextMessageImpl(JCSMPGenericXMLMessage wrapped) {
		super(wrapped);
	}

	@Override
	public String getText() {
		return wrapped.attachment == null ? null : new String(wrapped.attachment, StandardCharsets.UTF_8);
	}

	@Override
	public void setText(String text) {
		wrapped.attachment = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}
}
