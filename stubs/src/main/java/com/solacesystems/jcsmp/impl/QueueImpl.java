// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.Queue;

/** A queue by name: durable from JCSMPFactory.createQueue, not durable from JCSMPSession.createTemporaryQueue. */
public record QueueImpl(String name, boolean durable) implements Queue {

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isDurable() {
		return durable;
	}

	@Override
	public String toString() {
		return name;
	}
}
