// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

import java.io.Serializable;

/**
 * Connection timing of a session's channel. The stand-in's session uses the reconnect retries and the wait
 * between them; with no network, the transport, connect, read and keep-alive settings have no effect.
 */
public class JCSMPChannelProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int reconnectRetries;
	private final int reconnectRetryWaitInMillis;

	public JCSMPChannelProperties(String transport, int connectRetries, int connectTimeoutInMillis, int readTimeoutInMillis,
			int reconnectRetries, int reconnectRetryWaitInMillis, int keepAliveIntervalInMillis) {
		this.reconnectRetries = reconnectRetries;
		this.reconnectRetryWaitInMillis = reconnectRetryWaitInMillis;
	}

	public void setReadTimeoutInMillis(int readTimeoutInMillis) {
	}

	/** How often a lost connection is retried; -1 means without end. */
	public int getReconnectRetries() {
		return reconnectRetries;
	}

	public int getReconnectRetryWaitInMillis() {
		return reconnectRetryWaitInMillis;
	}
}
