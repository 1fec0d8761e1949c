// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

import java.util.Set;

/** A map of named values, used for user properties and map payloads; toString lists the entries. */
public interface SDTMap {

	/** The value as text, or null when absent. */
	String getString(String key);

	void putString(String key, String value);

	boolean containsKey(String key);

	Set<String> keySet();

	boolean isEmpty();
}
