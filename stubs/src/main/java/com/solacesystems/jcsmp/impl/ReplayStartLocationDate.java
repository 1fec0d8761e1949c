// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.ReplayStartLocation;

import java.util.Date;

/** Replay of what the queue's log holds from a time on. */
public final class ReplayStartLocationDate implements ReplayStartLocation {

	private static final long serialVersionUID = 1L;

	private final Date date;

	public ReplayStartLocationDate(Date date) {
		this.date = new Date(date.getTime());
	}

	public Date getDate() {
		return new Date(date.getTime());
	}

	@Override
	public String toString() {
		return date.toInstant().toString();
	}
}
