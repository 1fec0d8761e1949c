// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks members reserved for internal use. */
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface SolReserved {
}
