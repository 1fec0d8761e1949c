// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

import com.solacesystems.jcsmp.statistics.StatType;

import java.util.concurrent.atomic.AtomicLongArray;

/** A session's live counters; safe to update and read from any thread. */
public class JCSMPSessionStats implements JCSMPStats {

	private final AtomicLongArray counters = new AtomicLongArray(StatType.values().length);

	public void incStat(StatType type) {
		incStat(type, 1);
	}

	public void incStat(StatType type, long delta) {
		counters.addAndGet(type.ordinal(), delta);
	}

	@Override
	public long getStat(StatType type) {
		return counters.get(type.ordinal());
	}

	public void zeroStats() {
		for (int i = 0; i < counters.length(); i++) {
			counters.set(i, 0);
		}
	}
}
