// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl.client;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** Describes the client: the session layer's version and build date, and the user and host it runs as. */
public class ClientInfoProvider implements Serializable {

	private static final long serialVersionUID = 1L;
	/** version and build date of this stand-in */
	private static final String VERSION = "1.0.0";
	private static final String DATE = "2025-01-01";

	public String getSoftwareVersion() {
		return VERSION;
	}

	public String getSoftwareDate() {
		return DATE;
	}

	/** The operating-system user name and the host name of this JVM, as "user@host". */
	public String getUserIdExtended() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			host = InetAddress.getLoopbackAddress().getHostName();
		}
		return System.getProperty("user.name") + "@" + host;
	}
}
