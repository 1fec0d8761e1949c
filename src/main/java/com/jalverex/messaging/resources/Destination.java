package com.jalverex.messaging.resources;

import java.io.Serializable;

/**
 * Where a message is published to.
 */
public interface Destination extends Serializable {

    /**
     * @return the name of the destination
     */
    String getName();
}
