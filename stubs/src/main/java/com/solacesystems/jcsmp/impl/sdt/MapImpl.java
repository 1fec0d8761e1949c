// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl.sdt;

import com.solacesystems.jcsmp.SDTMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** An {@link SDTMap} of text values that keeps its entries in insertion order. */
public class MapImpl implements SDTMap {

	private final Map<String, String> entries = new LinkedHashMap<>();

	public MapImpl() {
	}

	/** A copy holding the same entries as the given map. */
	public MapImpl(SDTMap source) {
		source.keySet().forEach(key -> entries.put(key, source.getString(key)));
	}

	@Override
	public String getString(String key) {
		return entries.get(key);
	}

	@Override
	public void putString(String key, String value) {
		entries.put(key, value);
	}

	@Override
	public boolean containsKey(String key) {
		return entries.containsKey(key);
	}

	@Override
	public Set<String> keySet() {
		return Collections.unmodifiableSet(entries.keySet());
	}

	@Override
	public boolean isEmpty() {
		return entries.isEmpty();
	}

	@Override
	public String toString() {
		return entries.toString();
	}
}
