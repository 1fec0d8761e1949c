// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.Topic;

/** A topic by name, as JCSMPFactory.createTopic makes it. */
public record TopicImpl(String name) implements Topic {

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
