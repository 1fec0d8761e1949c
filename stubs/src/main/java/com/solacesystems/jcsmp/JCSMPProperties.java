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
	public static final String LOCALHOST = "localhost";
	public static final String HOST = "host";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String MESSAGE_ACK_MODE = "message_ack_mode";
	public static final String SUB_ACK_WINDOW_SIZE = "sub_ack_window_size";
	public static final String SUB_ACK_TIME = "sub_ack_time";
	public static final String SUB_ACK_WINDOW_THRESHOLD = "sub_ack_window_threshold";
	public static final String PUB_ACK_WINDOW_SIZE = "pub_ack_window_size";
	public static final String PUB_ACK_TIME = "pub_ack_time";
	public static final String MAX_RESENDS = "max_resends";
	public static final String MAX_AD_FLOWCTRL_RETRIES = "max_ad_flowctrl_retries";
	public static final String CLIENT_MODE = "client_mode";
	public static final String APPLICATION_DESCRIPTION = "application_description";
	public static final String GENERATE_SENDER_ID = "generate_sender_id";
	public static final String GENERATE_SEND_TIMESTAMPS = "generate_send_timestamps";
	public static final String GENERATE_RCV_TIMESTAMPS = "generate_rcv_timestamps";
	public static final String GENERATE_SEQUENCE_NUMBERS = "generate_sequence_numbers";
	public static final String CALCULATE_MESSAGE_EXPIRATION = "calculate_message_expiration";
	public static final String VPN_NAME = "vpn_name";
	public static final String VPN_NAME_IN_USE = "vpn_name_in_use";
	public static final String VIRTUAL_ROUTER_NAME = "VIRTUAL_ROUTER_NAME";
	public static final String SUBSCRIBER_LOCAL_PRIORITY = "subscriber_local_priority";
	public static final String SUBSCRIBER_NETWORK_PRIORITY = "subscriber_network_priority";
	public static final String REAPPLY_SUBSCRIPTIONS = "reapply_subscriptions";
	public static final String TOPIC_DISPATCH = "topic_dispatch";
	public static final String TOPIC_DISPATCH_OPTIMIZE_DIRECT = "topic_dispatch_optimize_direct";
	public static final String PUB_MULTI_THREAD = "pub_multi_thread";
	public static final String PUB_USE_INTERMEDIATE_DIRECT_BUF = "pub_use_intermediate_direct_buf";
	public static final String MESSAGE_CALLBACK_ON_REACTOR = "MESSAGE_CALLBACK_ON_REACTOR";
	public static final String IGNORE_DUPLICATE_SUBSCRIPTION_ERROR = "IGNORE_DUPLICATE_SUBSCRIPTION_ERROR";
	public static final String IGNORE_SUBSCRIPTION_NOT_FOUND_ERROR = "IGNORE_SUBSCRIPTION_NOT_FOUND_ERROR";
	public static final String NO_LOCAL = "NO_LOCAL";
	public static final String AD_PUB_ROUTER_WINDOWED_ACK = "ad_pub_router_windowed_ack";
	public static final String ACK_EVENT_MODE = "ACK_EVENT_MODE";
	public static final String AUTHENTICATION_SCHEME = "AUTHENTICATION_SCHEME";
	public static final String KRB_MUTUAL_AUTHENTICATION = "KRB_MUTUAL_AUTHENTICATION";
	public static final String KRB_SERVICE_NAME = "KRB_SERVICE_NAME";
	public static final String LARGE_MESSAGING = "large_messaging";
	public static final String LARGE_MESSAGE_SEGMENT_SIZE = "large_message_segment_size";
	public static final String LARGE_MESSAGE_CONSUME_TIMEOUT = "large_message_consume_timeout";
	public static final String LARGE_MESSAGE_MAX_SIZE = "large_message_max_size";
	public static final String CONNECTION_TYPE = "connection_type";
	public static final String GD_RECONNECT_FAIL_ACTION = "gd_reconnect_fail_action";
	public static final String JAASCONFIGFILERELOADENABLED = "JaasConfigFileReloadEnabled";
	public static final String JAASLOGINCONTEXT = "JaasLoginContext";
	public static final String MESSAGE_CONSUME_INTERCEPTOR_CLASS_NAME = "Message_Consume_Interceptor_Class_Name";
	public static final String CONTROL_CHANNEL = "control_channel";
	public static final String PUBLISHER_DATA_CHANNEL = "publisher_data_channel";
	public static final String SUBSCRIBER_DATA_CHANNEL = "subscriber_data_channel";
	public static final String CLIENT_CHANNEL = "client_channel";
	public static final String CLIENT_INFO_PROVIDER = "client_info_provider";
	public static final String PAYLOAD_COMPRESSION_LEVEL = "PAYLOAD_COMPRESSION_LEVEL";
	public static final String CLIENTCHANNELPROPERTIES_COMPRESSIONLEVEL = "ClientChannelProperties_CompressionLevel";
	public static final String SSL_VALIDATE_CERTIFICATE = "SSL_VALIDATE_CERTIFICATE";
	public static final String SSL_EXCLUDED_PROTOCOLS = "SSL_EXCLUDED_PROTOCOLS";
	public static final String SSL_CONNECTION_DOWNGRADE_TO = "SSL_CONNECTION_DOWNGRADE_TO";
	public static final String SSL_TRUST_STORE_FORMAT = "SSL_TRUST_STORE_FORMAT";
	public static final String SSL_TRUST_STORE = "SSL_TRUST_STORE";
	public static final String SSL_TRUST_STORE_PASSWORD = "SSL_TRUST_STORE_PASSWORD";
	public static final String SSL_VALIDATE_CERTIFICATE_DATE = "SSL_VALIDATE_CERTIFICATE_DATE";
	public static final String SSL_TRUSTED_COMMON_NAME_LIST = "SSL_TRUSTED_COMMON_NAME_LIST";
	public static final String SSL_CIPHER_SUITES = "SSL_CIPHER_SUITES";
	public static final String SSL_VALIDATE_CERTIFICATE_HOST = "SSL_VALIDATE_CERTIFICATE_HOST";
	public static final String SSL_KEY_STORE_FORMAT = "SSL_KEY_STORE_FORMAT";
	public static final String SSL_KEY_STORE_NORMALIZED_FORMAT = "SSL_KEY_STORE_NORMALIZED_FORMAT";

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

	/** The value as a number, or null when absent; text is parsed (NumberFormatException if it is no number). */
	public Integer getIntegerProperty(String key) {
		Object value = _properties.get(key);
		if (value == null || value instanceof Integer) {
			return (Integer) value;
		}
		return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
	}

	/** The value as a flag, or null when absent; text is true only when it reads "true" in any case. */
	public Boolean getBooleanProperty(String key) {
		Object value = _properties.get(key);
		return value == null || value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim());
	}
}
