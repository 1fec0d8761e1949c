// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

import com.solacesystems.jcsmp.statistics.StatType;

/** Read access to counters. */
public interface JCSMPStats {
	long getStat(StatType type);
}
