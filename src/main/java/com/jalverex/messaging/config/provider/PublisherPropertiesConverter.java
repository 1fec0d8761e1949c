package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.SolaceProperties;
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
 * Converts user properties to publisher or receiver configuration. Only the keys of
 * {@link SolaceProperties.PublisherProperties} (or {@link SolaceProperties.ReceiverProperties})
 * are accepted; a key that also carries a {@link PropertiesKeyMapping} is renamed to the session
 * property it maps to.
 */
@Internal
@ProviderType
public final class PublisherPropertiesConverter {

    /**
     * User key to output key and value type, per group.
     */
    private static final Map<String, MappingInfo> PUBLISHER_KEYS = keysOf(SolaceProperties.PublisherProperties.class);
    private static final Map<String, MappingInfo> RECEIVER_KEYS = keysOf(SolaceProperties.ReceiverProperties.class);

    private static class MappingInfo {

        final String outputKey;
        final Class<?> valueType;

        MappingInfo(String outputKey, Class<?> valueType) {
            this.outputKey = outputKey;
            this.valueType = valueType;
        }
    }

    private static Map<String, MappingInfo> keysOf(Class<?> group) {
        final Map<String, MappingInfo> keys = new HashMap<>();
        for (Class<?> c : SolaceProperties.class.getClasses()) {
            for (Field f : c.getDeclaredFields()) {
                final int modifiers = f.getModifiers();
                if (f.isSynthetic() || !Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)
                        || !String.class.equals(f.getType())) {
                    continue;
                }
                final PropertiesKey key = f.getAnnotation(PropertiesKey.class);
                if (key == null || !group.equals(key.target())) {
                    continue;
                }
                try {
                    final String propertyId = (String) f.get(null);
                    final PropertiesKeyMapping mapping = f.getAnnotation(PropertiesKeyMapping.class);
                    if (mapping == null) {
                        keys.put(propertyId, new MappingInfo(propertyId, key.valueType()));
                    } else if (JCSMPProperties.class.equals(mapping.mappedClass())) {
                        final String mappedKey = (String) JCSMPProperties.class.getField(mapping.mappedFieldName()).get(null);
                        keys.put(propertyId, new MappingInfo(mappedKey, mapping.valueType()));
                    }
                } catch (ReflectiveOperationException e) {
                    throw new ExceptionInInitializerError(e);
                }
            }
        }
        return keys;
    }

    private PublisherPropertiesConverter() {
    }

    /**
     * Unknown keys are ignored. A value that does not parse as the key's type gives an
     * IllegalArgumentException.
     *
     * @param properties user properties
     * @return the publisher properties among them, typed and under their publisher names
     */
    public static TypedProperties toTypedProperties(Properties properties) {
        return convert(properties, PUBLISHER_KEYS);
    }

    /**
     * Same as {@link #toTypedProperties(Properties)} for the receiver properties.
     *
     * @param properties user properties
     * @return the receiver properties among them, typed
     */
    static TypedProperties toReceiverProperties(Properties properties) {
        return convert(properties, RECEIVER_KEYS);
    }

    private static TypedProperties convert(Properties properties, Map<String, MappingInfo> keys) {
        Validation.nullIllegal(properties, "Argument properties can't be null");
        final TypedProperties output = new TypedProperties.TypedPropertiesImpl();
        for (String nextKey : properties.stringPropertyNames()) {
            final MappingInfo info = keys.get(nextKey);
            if (info == null) {
                continue;
            }
            final String value = properties.getProperty(nextKey);
            try {
                if (String.class.equals(info.valueType)) {
                    output.setProperty(info.outputKey, value);
                } else if (int.class.equals(info.valueType)) {
                    output.setIntegerProperty(info.outputKey, Integer.parseInt(value));
                } else if (long.class.equals(info.valueType)) {
                    output.setLongProperty(info.outputKey, Long.parseLong(value));
                } else if (boolean.class.equals(info.valueType)) {
                    output.setBooleanProperty(info.outputKey, Boolean.parseBoolean(value));
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format("Property %s has to be of type %s, can't convert value [%s]",
                        nextKey, info.valueType, value));
            }
        }
        return output;
    }
}
