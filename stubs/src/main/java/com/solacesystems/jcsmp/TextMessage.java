// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A message whose payload is text. */
public interface TextMessage extends Message {

	String getText();

	/** Sets the text (UTF-8) as the attachment. */
	void setText(String text);
}
