// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.ReplayStartLocation;

/** Replay of everything the queue's log holds. */
public final class ReplayStartLocationBeginning implements ReplayStartLocation {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "BEGINNING";
	}
}
