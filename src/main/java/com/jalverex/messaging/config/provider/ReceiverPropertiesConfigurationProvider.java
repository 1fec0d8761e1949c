package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.SolaceConstants;
import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.PropertiesKey;
import com.jalverex.messaging.util.internal.PropertiesKeyMapping;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.JCSMPProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Receiver configuration from user properties. Only the keys of {@link SolaceProperties.ReceiverProperties} are
 * taken; a key that also carries a {@link PropertiesKeyMapping} is renamed to the session property it maps to.
 */
@Internal
@ProviderType
public class ReceiverPropertiesConfigurationProvider implements TypedConfiguration {

	/**
	 * User key to output key and value type, in that order.
	 */
	private static final Map<String, Object[]> CONVERTER_MAP = new HashMap<>();

	static {
		for (final Field f : SolaceProperties.ReceiverProperties.class.getDeclaredFields()) {
			final PropertiesKey key = f.getAnnotation(PropertiesKey.class);
			if (key == null || !Modifier.isStatic(f.getModifiers()) || !String.class.equals(f.getType())
					|| !SolaceProperties.ReceiverProperties.class.equals(key.target())) {
				continue;
			}
			try {
				final String propertyId = (String) f.get(null);
				final PropertiesKeyMapping mapping = f.getAnnotation(PropertiesKeyMapping.class);
				if (mapping == null) {
					CONVERTER_MAP.put(propertyId, new Object[] {propertyId, key.valueType()});
				} else if (JCSMPProperties.class.equals(mapping.mappedClass())) {
					CONVERTER_MAP.put(propertyId, new Object[] {
							JCSMPProperties.class.getField(mapping.mappedFieldName()).get(null), mapping.valueType()});
				}
			} catch (ReflectiveOperationException e) {
				throw new ExceptionInInitializerError(e);
			}
		}
	}

	private final Properties configurationSource;

	private ReceiverPropertiesConfigurationProvider(final Properties configurationSource) {
		this.configurationSource = configurationSource;
	}

	/**
	 * @param configuration user properties; keys a receiver does not support are ignored
	 * @return provider converting them when the receiver is built
	 */
	public static ReceiverPropertiesConfigurationProvider of(final Properties configuration) {
		Validation.nullIllegal(configuration, "Configuration can't be null");
		return new ReceiverPropertiesConfigurationProvider(configuration);
	}

	/**
	 * @return the receiver properties among the user properties, typed; an ack strategy also sets the session's
	 * ack mode to match
	 * @throws IllegalArgumentException if a value does not parse as its key's type
	 */
	@Override
	public TypedProperties getConfiguration() {
		final TypedProperties output = new TypedProperties.TypedPropertiesImpl();
		for (final String nextKey : configurationSource.stringPropertyNames()) {
			final Object[] info = CONVERTER_MAP.get(nextKey);
			if (info == null) {
				continue;
			}
			final String outputKey = (String) info[0];
			final String value = configurationSource.getProperty(nextKey);
			try {
				if (int.class.equals(info[1])) {
					output.setIntegerProperty(outputKey, Integer.parseInt(value));
				} else if (long.class.equals(info[1])) {
					output.setLongProperty(outputKey, Long.parseLong(value));
				} else if (boolean.class.equals(info[1])) {
					output.setBooleanProperty(outputKey, Boolean.parseBoolean(value));
				} else if (String.class.equals(info[1])) {
					output.setProperty(outputKey, value);
				}
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(String.format("Property %s has to be of type %s, can't convert value [%s]",
						nextKey, info[1], value));
			}
		}
		final String ackStrategy = output.getProperty(SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_ACK_STRATEGY);
		if (SolaceConstants.ReceiverConstants.PERSISTENT_RECEIVER_AUTO_ACK.equals(ackStrategy)) {
			output.setProperty(JCSMPProperties.MESSAGE_ACK_MODE, JCSMPProperties.SUPPORTED_MESSAGE_ACK_AUTO);
		} else if (SolaceConstants.ReceiverConstants.PERSISTENT_RECEIVER_CLIENT_ACK.equals(ackStrategy)) {
			output.setProperty(JCSMPProperties.MESSAGE_ACK_MODE, JCSMPProperties.SUPPORTED_MESSAGE_ACK_CLIENT);
		}
		return output;
	}
}
