// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** The three user classes of service, in order. */
public enum User_Cos {
	USER_COS_1, USER_COS_2, USER_COS_3
}
