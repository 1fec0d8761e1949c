package com.jalverex.messaging.util;

import com.jalverex.messaging.util.internal.Internal;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configuration properties whose values keep their type (String, Integer, Long, Boolean or any
 * object). The getters return null for an absent key.
 */
@ProviderType
public interface TypedProperties {

    /**
     * @param key property name
     * @return the value in string form, or null
     */
    String getProperty(String key);

    /**
     * @param key property name
     * @return the value as Integer (a numeric string is parsed), or null
     */
    Integer getIntegerProperty(String key);

    /**
     * @param key property name
     * @return the value as Long (a numeric string is parsed), or null
     */
    Long getLongProperty(String key);

    /**
     * @param key property name
     * @return the value as Boolean (a string is parsed), or null
     */
    Boolean getBooleanProperty(String key);

    /**
     * @param key property name
     * @return the value as stored, or null
     */
    Object getObjectProperty(String key);

    /**
     * @return the names of all properties
     */
    Set<String> propertyNames();

    void setProperty(String key, String value);

    void setIntegerProperty(String key, int value);

    void setLongProperty(String key, long value);

    void setBooleanProperty(String key, boolean value);

    /**
     * Stores any value; null removes the property.
     */
    void setObjectProperty(String key, Object value);

    void remove(String key);

    /**
     * Default implementation, safe for concurrent use.
     */
    @Internal
    @ProviderType
    class TypedPropertiesImpl implements TypedProperties {

        private final Map<String, Object> properties = new ConcurrentHashMap<>();

        @Override
        public String getProperty(String key) {
            final Object value = properties.get(key);
            return value == null ? null : value.toString();
        }

        @Override
        public Integer getIntegerProperty(String key) {
            final Object value = properties.get(key);
            if (value == null || value instanceof Integer) {
                return (Integer) value;
            }
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }

        @Override
        public Long getLongProperty(String key) {
            final Object value = properties.get(key);
            if (value == null || value instanceof Long) {
                return (Long) value;
            }
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }

        @Override
        public Boolean getBooleanProperty(String key) {
            final Object value = properties.get(key);
            if (value == null || value instanceof Boolean) {
                return (Boolean) value;
            }
            return Boolean.valueOf(value.toString().trim());
        }

        @Override
        public Object getObjectProperty(String key) {
            return properties.get(key);
        }

        @Override
        public Set<String> propertyNames() {
            return properties.keySet();
        }

        @Override
        public void setProperty(String key, String value) {
            setObjectProperty(key, value);
        }

        @Override
        public void setIntegerProperty(String key, int value) {
            properties.put(key, value);
        }

        @Override
        public void setLongProperty(String key, long value) {
            properties.put(key, value);
        }

        @Override
        public void setBooleanProperty(String key, boolean value) {
            properties.put(key, value);
        }

        @Override
        public void setObjectProperty(String key, Object value) {
            if (value == null) {
                properties.remove(key);
            } else {
                properties.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            properties.remove(key);
        }
    }

    /**
     * Message properties split into typed ones (message headers) and untyped ones (user
     * properties). Holds the two instances it is given, without copying.
     */
    @Internal
    @ProviderType
    class ConfigurationProperties {

        private final TypedProperties typedProperties;
        private final Properties untypedProperties;

        public ConfigurationProperties(TypedProperties typedProperties, Properties untypedProperties) {
            this.typedProperties = typedProperties;
            this.untypedProperties = untypedProperties;
        }

        public TypedProperties getTypedProperties() {
            return typedProperties;
        }

        public Properties getUntypedProperties() {
            return untypedProperties;
        }
    }
}
