package com.jalverex.messaging.util;

import com.solacesystems.jcsmp.SDTMap;

import java.io.Serializable;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A map payload: wraps the session layer's structured map, which travels as a map message.
 */
@ProviderType
public final class SolaceSDTMap implements Serializable {

    private static final long serialVersionUID = -4418735112946402386L;

    private final SDTMap map;

    /**
     * @param map the map to wrap, used as is
     */
    public SolaceSDTMap(SDTMap map) {
        this.map = map;
    }

    /**
     * @return the wrapped map
     */
    public SDTMap getMap() {
        return map;
    }
}
