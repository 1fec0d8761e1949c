// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** How an endpoint is provisioned or bound. */
public class EndpointProperties {

	public static final int ACCESSTYPE_NONEXCLUSIVE = 0;
	public static final int ACCESSTYPE_EXCLUSIVE = 1;

	private Integer accessType;

	public void setAccessType(Integer accessType) {
		this.accessType = accessType;
	}

	/** The access type; null means exclusive. */
	public Integer getAccessType() {
		return accessType;
	}
}
