/*
 * Converts plain string Properties into typed properties for outbound message settings. A static
 * initializer reflects over the public nested types of SolaceProperties. For every public static
 * final String constant annotated with PropertiesKey whose target is OutboundMessageBuilder, it
 * records the constant's value and declared value type. Both conversion methods look up each
 * incoming key in that table and parse its value as a String, int, long or boolean.
 * toTypedProperties drops unknown keys, while toMixedProperties keeps them as untyped strings, and
 * a bad int or long value makes either method throw IllegalArgumentException.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.publisher.OutboundMessageBuilder;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.PropertiesKey;
import com.jalverex.messaging.util.internal.Validation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

@Internal
@ProviderType
public final class MessagePropertiesConverter {

    /**
     * Filled only by the static initializer and only read afterwards; if two constants share a
     * value, the one reflected last wins.
     */
    private static final Map<String,MappingInfo> CONVERTER_MAP = new HashMap<>();

    /**
     * Per-key record of the annotation's target, value type and required flag.
     */
    @Internal
    @ProviderType
    private static class MappingInfo {

        final Class<?> targetClass;
        final Class<?> valueType;
        final boolean required;


        public MappingInfo(Class<?> targetClass, Class<?> valueType, boolean required) {
            this.targetClass = targetClass;
            this.valueType = valueType;
            this.required = required;
        }

        public Class<?> getValueType() {
            return valueType;
        }

        public Class<?> getTargetClass() {
            return targetClass;
        }

        public boolean isRequired() {
            return required;
        }
    }

    static {
        // getClasses returns public member classes and interfaces, including inherited public
        // ones, so constants in non-public nested types are not scanned.
        Class<?>[] innerInterfaces = SolaceProperties.class.getClasses();
        for(Class c : innerInterfaces) {
            for(Field f : c.getDeclaredFields()) {
                int hostFieldModifiers = f.getModifiers();
                if (!f.isSynthetic()) {
                    if (Modifier.isStatic(hostFieldModifiers) && Modifier.isPublic(hostFieldModifiers) && Modifier.isFinal(hostFieldModifiers)) {
                        if(String.class.equals(f.getType())) {
                            try {
                                PropertiesKey directMapper = f.getAnnotation(PropertiesKey.class);
                                if(directMapper != null) {
                                    // Passing null is valid because the field is static, and the
                                    // constant's value, not its name, becomes the map key.
                                    String propertyId = String.class.cast(f.get(null));
                                    Class<?> targetType = directMapper.target();
                                    // Keys bound to any other target type are left out, so both
                                    // conversions treat them as unknown.
                                    if(OutboundMessageBuilder.class.equals(targetType)) {
                                        CONVERTER_MAP.put(propertyId,new MappingInfo(targetType, directMapper.valueType(), directMapper.required()));
                                    }

                                }
                            } catch (IllegalAccessException e) {

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns only keys found in CONVERTER_MAP, each stored with its declared type, and silently
     * drops unknown keys. A null argument throws through the validation call.
     */
    public static TypedProperties toTypedProperties(java.util.Properties properties) {
        Validation.nullIllegal(properties, "Argument properties can't be null");

        TypedProperties.TypedPropertiesImpl output = new TypedProperties.TypedPropertiesImpl();

        // Includes keys inherited from the defaults chain and skips entries whose key or value is
        // not a String.
        Set<String> userPropertyKeys = properties.stringPropertyNames();

        for(String nextKey : userPropertyKeys) {
            MappingInfo fieldInfo = CONVERTER_MAP.get(nextKey);
            if(fieldInfo == null) {
                continue;
            }

            // A mapped key whose value type is none of the four handled here is skipped without
            // error.
            if(String.class.equals(fieldInfo.getValueType())) {
                output.setProperty(nextKey, properties.getProperty(nextKey));
            } else if(int.class.equals(fieldInfo.getValueType())) {
                String valueMayBeInt = properties.getProperty(nextKey);
                try {
                    // For example, "42" stores 42, while "4.2" or "" throws and aborts the whole
                    // conversion with no partial result.
                    output.setIntegerProperty(nextKey,Integer.parseInt(valueMayBeInt));
                } catch(NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("Property %s has to be of type integer, can't convert value [%s]",nextKey, valueMayBeInt));
                }
            } else if(long.class.equals(fieldInfo.getValueType())) {
                String valueMayBeLong = properties.getProperty(nextKey);
                try {
                    // "3000000000" parses here even though it would overflow an int.
                    output.setLongProperty(nextKey,Long.parseLong(valueMayBeLong));
                } catch(NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("Property %s has to be of type long, can't convert value [%s]",nextKey, valueMayBeLong));
                }
            } else if(boolean.class.equals(fieldInfo.getValueType())) {
                // all values except "true" (case insensitive) are treated like "false"
                String valueMayBeBoolean = properties.getProperty(nextKey);
                output.setBooleanProperty(nextKey,Boolean.parseBoolean(valueMayBeBoolean));
            }

        }

        return output;
    }

    /**
     *
     * Convert message properties to 'advanced types'
     * @param properties string properties to convert
     * @return mixed properties for advanced usages
     */
    public static TypedProperties.ConfigurationProperties toMixedProperties(java.util.Properties properties) {
        Validation.nullIllegal(properties,"Argument 'properties' can't be null");


        TypedProperties.TypedPropertiesImpl typed = new TypedProperties.TypedPropertiesImpl();
        java.util.Properties untyped = new java.util.Properties();
        TypedProperties.ConfigurationProperties out = new TypedProperties.ConfigurationProperties(typed,untyped);


        Set<String> userPropertyKeys = properties.stringPropertyNames();

        for(String nextKey : userPropertyKeys) {
            MappingInfo fieldInfo = CONVERTER_MAP.get(nextKey);
            if(fieldInfo == null) {
                // Unknown keys keep their string value, unlike in toTypedProperties, which drops
                // them.
                untyped.setProperty(nextKey, properties.getProperty(nextKey));
                continue;   // unknown property just copy using untyped id
            }

            // Same type dispatch as toTypedProperties; a mapped key with an unhandled value type
            // ends up in neither typed nor untyped.
            if(String.class.equals(fieldInfo.getValueType())) {
                typed.setProperty(nextKey, properties.getProperty(nextKey));
            } else if(int.class.equals(fieldInfo.getValueType())) {
                String valueMayBeInt = properties.getProperty(nextKey);
                try {
                    // A parse failure throws before out is returned, so the caller never sees a
                    // partly filled result.
                    typed.setIntegerProperty(nextKey,Integer.parseInt(valueMayBeInt));
                } catch(NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("Property %s has to be of type integer, can't convert value [%s]",nextKey, valueMayBeInt));
                }
            } else if(long.class.equals(fieldInfo.getValueType())) {
                String valueMayBeLong = properties.getProperty(nextKey);
                try {
                    typed.setLongProperty(nextKey,Long.parseLong(valueMayBeLong));
                } catch(NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("Property %s has to be of type long, can't convert value [%s]",nextKey, valueMayBeLong));
                }
            } else if(boolean.class.equals(fieldInfo.getValueType())) {
                // all values except "true" (case insensitive) are treated like "false"
                String valueMayBeBoolean = properties.getProperty(nextKey);
                typed.setBooleanProperty(nextKey,Boolean.parseBoolean(valueMayBeBoolean));
            }

        }

        // Holds typed values for known keys and raw strings for the rest.
        return out;
    }
}
