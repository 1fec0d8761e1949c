// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A message whose payload is a map. */
public interface MapMessage extends Message {

	SDTMap getMap();

	void setMap(SDTMap map);
}
