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
 * Converts user properties to publisher configuration. Only the keys of
 * {@link SolaceProperties.PublisherProperties} are accepted; a key that also carries a
 * {@link PropertiesKeyMapping} is renamed to the session property it maps to.
 */
@Internal
@ProviderType
public final class PublisherPropertiesConverter {

    /**
     * User key to output key and value type; filled once by the static block below.
     */
    private static final Map<String, MappingInfo> CONVERTER_MAP = new HashMap<>();

    @Internal
    @ProviderType
    private static class MappingInfo {

        final String outputKey;
        final Class<?> valueType;

        MappingInfo(String outputKey, Class<?> valueType) {
            this.outputKey = outputKey;
            this.valueType = valueType;
        }
    }

    static {
        for (Class<?> c : SolaceProperties.class.getClasses()) {
            for (Field f : c.getDeclaredFields()) {
                final int modifiers = f.getModifiers();
                if (f.isSynthetic() || !Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)
                        || !String.class.equals(f.getType())) {
                    continue;
                }
                final PropertiesKey key = f.getAnnotation(PropertiesKey.class);
                if (key == null || !SolaceProperties.PublisherProperties.class.equals(key.target())) {
                    continue;
                }
                try {
                    final String propertyId = (String) f.get(null);
                    final PropertiesKeyMapping mapping = f.getAnnotation(PropertiesKeyMapping.class);
                    if (mapping == null) {
                        CONVERTER_MAP.put(propertyId, new MappingInfo(propertyId, key.valueType()));
                    } else if (JCSMPProperties.class.equals(mapping.mappedClass())) {
                        final String mappedKey = (String) JCSMPProperties.class.getField(mapping.mappedFieldName()).get(null);
                        CONVERTER_MAP.put(propertyId, new MappingInfo(mappedKey, mapping.valueType()));
                    }
                } catch (ReflectiveOperationException e) {
                    throw new ExceptionInInitializerError(e);
                }
            }
        }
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
        Validation.nullIllegal(properties, "Argument properties can't be null");
        final TypedProperties output = new TypedProperties.TypedPropertiesImpl();
        for (String nextKey : properties.stringPropertyNames()) {
            final MappingInfo info = CONVERTER_MAP.get(nextKey);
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
