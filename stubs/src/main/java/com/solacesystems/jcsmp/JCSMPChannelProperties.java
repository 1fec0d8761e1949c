// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

import java.io.Serializable;

/** Connection timing of a session's channel: connect and reconnect retries, waits and timeouts. */
public class JCSMPChannelProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String transport;
	private int connectRetries;
	private final int connectTimeoutInMillis;
	private int readTimeoutInMillis;
	private int reconnectRetries;
	private int reconnectRetryWaitInMillis;
	private final int keepAliveIntervalInMillis;
	private int compressionLevel;

	public JCSMPChannelProperties(String transport, int connectRetries, int connectTimeoutInMillis, int readTimeoutInMillis,
			int reconnectRetries, int reconnectRetryWaitInMillis, int keepAliveIntervalInMillis) {
		this.transport = transport;
		this.connectRetries = connectRetries;
		this.connectTimeoutInMillis = connectTimeoutInMillis;
		this.readTimeoutInMillis = readTimeoutInMillis;
		this.reconnectRetries = reconnectRetries;
		this.reconnectRetryWaitInMillis = reconnectRetryWaitInMillis;
		this.keepAliveIntervalInMillis = keepAliveIntervalInMillis;
	}

	public String getTransport() {
		return transport;
	}

	public int getConnectRetries() {
		return connectRetries;
	}

	public void setConnectRetries(int connectRetries) {
		this.connectRetries = connectRetries;
	}

	public int getConnectTimeoutInMillis() {
		return connectTimeoutInMillis;
	}

	public int getReadTimeoutInMillis() {
		return readTimeoutInMillis;
	}

	public void setReadTimeoutInMillis(int readTimeoutInMillis) {
		this.readTimeoutInMillis = readTimeoutInMillis;
	}

	/** How often a lost connection is retried; -1 means without end. */
	public int getReconnectRetries() {
		return reconnectRetries;
	}

	public void setReconnectRetries(int reconnectRetries) {
		this.reconnectRetries = reconnectRetries;
	}

	public int getReconnectRetryWaitInMillis() {
		return reconnectRetryWaitInMillis;
	}

	public void setReconnectRetryWaitInMillis(int reconnectRetryWaitInMillis) {
		this.reconnectRetryWaitInMillis = reconnectRetryWaitInMillis;
	}

	public int getKeepAliveIntervalInMillis() {
		return keepAliveIntervalInMillis;
	}

	/** 0 = no compression, 1..9 = compression level. */
	public int getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}
}
