// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.MapMessage;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.impl.sdt.MapImpl;

/** A message whose payload is a map. */
public class MapMessageImpl extends MessageImpl implements MapMessage {

	public MapMessageImpl(JCSMPGenericXMLMessage wrapped) {
		super(wrapped);
	}

	@Override
	public SDTMap getMap() {
		return wrapped.map;
	}

	/** Sets a copy of the map as the payload. */
	@Override
	public void setMap(SDTMap map) {
		wrapped.map = map == null ? null : new MapImpl(map);
	}
}
