// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A broker capability a session can be asked about; the stand-in's broker advertises none by name. */
public enum CapabilityType {
}
