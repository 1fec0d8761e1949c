// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The properties a session is created with: raw keys (the constants below) mapped to values. A null value
 * removes the key.
 */
public class JCSMPProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SUPPORTED_MESSAGE_ACK_AUTO = "auto_ack";
	public static final String SUPPORTED_MESSAGE_ACK_CLIENT = "client_ack";

	public static final String SESSION_NAME = "session_name";
	public static final String HOST = "host";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String MESSAGE_ACK_MODE = "message_ack_mode";
	public static final String PUB_ACK_WINDOW_SIZE = "pub_ack_window_size";
	public static final String PUB_ACK_TIME = "pub_ack_time";
	public static final String VPN_NAME = "vpn_name";
	public static final String AUTHENTICATION_SCHEME = "AUTHENTICATION_SCHEME";
	public static final String CLIENT_CHANNEL = "client_channel";

	protected final Map<String, Object> _properties = Collections.synchronizedMap(new HashMap<>());

	public JCSMPProperties(Map<String, Object> defaults) {
		defaults.forEach((key, value) -> {
			if (value != null) {
				_properties.put(key, value);
			}
		});
	}

	public void setProperty(String key, Object value) {
		if (value == null) {
			_properties.remove(key);
		} else {
			_properties.put(key, value);
		}
	}

	public Object getProperty(String key) {
		return _properties.get(key);
	}

	/** The value as text, or null when absent. */
	public String getStringProperty(String key) {
		Object value = _properties.get(key);
		return value == null ? null : value.toString();
	}
}
