// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** The context sessions run in; the stand-in has only the default one, from JCSMPFactory.getDefaultContext(). */
public final class Context {

	Context() {
	}
}
