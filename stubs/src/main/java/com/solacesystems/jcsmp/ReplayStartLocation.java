// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Where a replay of a queue's log starts. */
public interface ReplayStartLocation extends java.io.Serializable {
}
