/*
 * Converts user-facing configuration keys into the names and typed values of the underlying JCSMP
 * session properties, using two lookup tables built once by reflection when the class loads. The
 * static initializer reads the public static final String constants of the nested types of
 * SolaceProperties and of ExtendedSolaceProperties, and turns their annotations (target class,
 * target field name, value type, optional dependency) into mapping entries. toTypedProperties
 * converts a raw Properties object through the direct table, and validateDependencies checks the
 * conditional table against values already set. mergeAndPostProcessProperties removes conflicting
 * keys from a session configuration, renames conditional keys to their target names and then
 * copies every remaining value across. Both tables are filled only during class initialization and
 * are only read after that.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.config.profile.SolaceSessionConfiguration;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Dependent;
import com.jalverex.messaging.util.internal.ExtendedSolaceProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.PropertiesKeyMapping;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.JCSMPProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

@Internal
@ProviderType
public final class ServicePropertiesConverter {

    /**
     * Conditional mappings keyed by the value of an ExtendedSolaceProperties constant; each entry
     * pairs the target property with the property name and exact value it depends on.
     */
    private static final Map<String, DependentMapping> CONVERTER_MAP_EXTENDED_PROPERTIES = new HashMap<>();
    /**
     * Direct mappings keyed by the value of a SolaceProperties constant, which is the key users
     * pass in, not the Java field name. If two constants share a value, the later put replaces the
     * earlier one.
     */
    private static final Map<String, Mapping> CONVERTER_MAP = new HashMap<>();

    static {
        // fill up map with the provided property declarations.
        Class<?>[] innerInterfaces = SolaceProperties.class.getClasses();
        // getClasses returns the public member classes and interfaces, so only public nested types
        // contribute constants.
        for (Class c : innerInterfaces) {
            for (final Field f : c.getDeclaredFields()) {
                final int hostFieldModifiers = f.getModifiers();
                // Only public static final String fields can be keys; constants of other types are
                // skipped without error.
                if (!f.isSynthetic()
                        && (Modifier.isStatic(hostFieldModifiers) && Modifier.isPublic(hostFieldModifiers) && Modifier.isFinal(hostFieldModifiers))
                        && String.class.equals(f.getType())) {
                    try {
                        PropertiesKeyMapping directMapper = f.getAnnotation(PropertiesKeyMapping.class);
                        if (directMapper != null) {
                            // The static constant is read with a null receiver, and its value
                            // becomes the map key.
                            final String propertyId = (String) f.get(null);
                            try {
                                final Class<?> mappedClass = directMapper.mappedClass();
                                // A mapping whose target class is neither JCSMPProperties nor
                                // ExtendedSolaceProperties is ignored silently.
                                if (JCSMPProperties.class.equals(mappedClass) || ExtendedSolaceProperties.class.equals(mappedClass)) {
                                    // The target field is looked up by the name given in the
                                    // annotation; if no such field exists, the
                                    // NoSuchFieldException below is swallowed and the property
                                    // simply gets no mapping.
                                    Field directMappedField = mappedClass.getDeclaredField(directMapper.mappedFieldName());
                                    final int mappedFieldModifiers = f.getModifiers();
                                    if (!directMappedField.isSynthetic()
                                            && (Modifier.isStatic(mappedFieldModifiers)) && Modifier.isPublic(mappedFieldModifiers) && Modifier.isFinal(mappedFieldModifiers)
                                            && String.class.equals(directMappedField.getType())) {
                                        // The value of the target constant, not its field name,
                                        // becomes the internal property name written by the
                                        // converters.
                                        String mappedPropertyValue = (String) directMappedField.get(null);
                                        // add final mapping
                                        CONVERTER_MAP.put(propertyId
                                                , new Mapping(new MappingInfo(directMapper.mappedClass()
                                                , directMappedField
                                                , mappedPropertyValue
                                                , directMapper.valueType()
                                                , directMapper.required())));
                                    }
                                }
                            } catch (NoSuchFieldException ignore) {
                            }
                        }
                    } catch (IllegalAccessException ignore) {
                    }
                }
            }
        }

        // fill up map with the provided conditional property declarations.
        for (final Field f : ExtendedSolaceProperties.class.getDeclaredFields()) {
            // The second pass looks only at ExtendedSolaceProperties, and a field counts only when
            // it carries both @Dependent and @PropertiesKeyMapping.
            final int hostFieldModifiers = f.getModifiers();
            if (!f.isSynthetic()
                    && (Modifier.isStatic(hostFieldModifiers) && Modifier.isPublic(hostFieldModifiers) && Modifier.isFinal(hostFieldModifiers))
                    && String.class.equals(f.getType())) {
                try {
                    Dependent dependencyMapper = f.getAnnotation(Dependent.class);
                    PropertiesKeyMapping directMapper = f.getAnnotation(PropertiesKeyMapping.class);
                    if (dependencyMapper != null && directMapper != null) {
                        final String propertyId = (String) f.get(null);
                        try {
                            final Class<?> mappedClass = directMapper.mappedClass();
                            // Unlike the first pass, only JCSMPProperties is accepted as a target
                            // here.
                            if (JCSMPProperties.class.equals(mappedClass)) {
                                Field directMappedField = mappedClass.getDeclaredField(directMapper.mappedFieldName());
                                final int mappedFieldModifiers = f.getModifiers();
                                if (!directMappedField.isSynthetic()
                                        && (Modifier.isStatic(mappedFieldModifiers)) && Modifier.isPublic(mappedFieldModifiers) && Modifier.isFinal(mappedFieldModifiers)
                                        && String.class.equals(directMappedField.getType())) {
                                    String mappedPropertyValue = (String) directMappedField.get(null);
                                    // add final mapping
                                    CONVERTER_MAP_EXTENDED_PROPERTIES.put(propertyId
                                            , new DependentMapping(new MappingInfo(directMapper.mappedClass()
                                                    , directMappedField
                                                    , mappedPropertyValue
                                                    , directMapper.valueType()
                                                    , directMapper.required())
                                            , new Dependency(dependencyMapper.dependsOnProperty(), dependencyMapper.dependsOnPropertyValue())
                                    ));
                                }
                            }
                        } catch (NoSuchFieldException ignore) {
                        }
                    }
                } catch (IllegalAccessException ignore) {
                }
            }
        }
    }

    /**
     * Keys with no entry in CONVERTER_MAP are dropped, so the result holds only mapped keys,
     * renamed to their internal names. For example, a key mapped as int with value "30" is stored
     * as the integer 30 under the internal name, while "3x" raises IllegalArgumentException naming
     * the user's key. An empty input gives an empty result.
     */
    public static TypedProperties toTypedProperties(Properties properties) {
        Validation.nullIllegal(properties, "Argument properties can't be null");

        TypedProperties.TypedPropertiesImpl output = new TypedProperties.TypedPropertiesImpl();

        // stringPropertyNames also includes keys from the default Properties and leaves out
        // entries whose key or value is not a String.
        Set<String> userPropertyKeys = properties.stringPropertyNames();

        for (String nextKey : userPropertyKeys) {
            final Mapping mapping = CONVERTER_MAP.get(nextKey);
            if (mapping == null) {
                continue;
            }

            final MappingInfo fieldInfo = mapping.getDirect();
            // A mapping whose value type is not String, int, long or boolean falls through every
            // branch and adds nothing to the output.
            if (String.class.equals(fieldInfo.getValueType())) {
                output.setProperty(fieldInfo.getPropertyName(), properties.getProperty(nextKey));
            } else if (int.class.equals(fieldInfo.getValueType())) {
                final String valueMayBeInt = properties.getProperty(nextKey);
                try {
                    // Integer.parseInt also rejects surrounding whitespace and values outside the
                    // int range, such as "2147483648".
                    output.setIntegerProperty(fieldInfo.getPropertyName(), Integer.parseInt(valueMayBeInt));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("Property %s has to be of type integer, can't convert value [%s]", nextKey, valueMayBeInt));
                }
            } else if (long.class.equals(fieldInfo.getValueType())) {
                final String valueMayBeLong = properties.getProperty(nextKey);
                try {
                    output.setLongProperty(fieldInfo.getPropertyName(), Long.parseLong(valueMayBeLong));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("Property %s has to be of type long, can't convert value [%s]", nextKey, valueMayBeLong));
                }
            } else if (boolean.class.equals(fieldInfo.getValueType())) {
                final String valueMayBeBoolean = properties.getProperty(nextKey);
                // Boolean.parseBoolean never throws: anything other than a case-insensitive "true"
                // becomes false, so "yes" gives false.
                output.setBooleanProperty(fieldInfo.getPropertyName(), Boolean.parseBoolean(valueMayBeBoolean));
            }
        }

        return output;
    }

    /**
     * Consults only the direct table, so conditional keys and unknown keys both return null.
     */
    public static String getInternalSolacePropertyName(String propertyName) {
        Validation.nullIllegal(propertyName, "Argument propertyName can't be null");
        Mapping mapping = CONVERTER_MAP.get(propertyName);
        return mapping != null ? mapping.getDirect().getPropertyName() : null;
    }

    /**
     * For each conditional key that has a value, the property it depends on must be unset or
     * exactly equal, case-sensitively, to the required value. For example, with a dependency on P
     * = "a", P = "b" throws and an unset P passes. Because the exception is thrown inside the
     * forEach lambda, the first failure ends the loop. The same instance is returned unchanged so
     * calls can be chained.
     */
    public static TypedProperties validateDependencies(TypedProperties properties)
            throws PubSubPlusClientException.InvalidConfigurationException {
        CONVERTER_MAP_EXTENDED_PROPERTIES.forEach((key,dependentMapping) -> {
            final String targetPropertyValue = properties.getProperty(key);
            final Dependency d = dependentMapping.getDependency();
            if(targetPropertyValue != null && d != null) {
                // if param has dependent property, validate its value.
                final String actualDependentPropertyValue = properties.getProperty(d.getDependentPropertyName());
                // An absent dependent property is accepted rather than treated as a mismatch.
                if(actualDependentPropertyValue != null &&
                        !d.getDependentPropertyValue().equals(actualDependentPropertyValue)) {
                    // ok we have issue.
                    throw new PubSubPlusClientException.InvalidConfigurationException("Property validation failed, expected "
                            + d.getDependentPropertyName()
                            + " to have value "
                            + d.getDependentPropertyValue()
                            + " but was "
                            + actualDependentPropertyValue);
                }
            }
        });
        return properties;
    }

    /**
     * Steps run in a fixed order: remove conflicting keys from the target, rewrite conditional
     * keys in fromProperties, then copy. fromProperties is modified in place by the rewrite step.
     * A null target is rejected before the source is checked, so it fails even when the source is
     * null.
     */
    public static void mergeAndPostProcessProperties(TypedProperties fromProperties, SolaceSessionConfiguration toProperties)
            throws PubSubPlusClientException.InvalidConfigurationException {
        if(toProperties==null) {
            throw new IllegalArgumentException("toProperties can't be null");
        }
        if(fromProperties==null) {
            return;
        }

        // remove conflicting properties from the target configuration
        // when they have a non-empty value there
        final List<String> riskyProperties = ExtendedSolaceProperties.calculateConflictingProperties(fromProperties);
        for(String riskyProperty:riskyProperties) {
            final String v = toProperties.getStringProperty(riskyProperty);
            // Null or empty values are left in place; only non-empty ones are removed.
            if(v != null && !v.isEmpty()) {
                toProperties.remove(riskyProperty);
            }
        }

        // Must run before the copy so that conditional values reach the target under their mapped
        // names and not their original keys.
        postProcessExtendedSolaceProperties(fromProperties);

        // transfers properties one by one
        fromProperties.propertyNames()
                .forEach(key -> toProperties.setProperty(key, fromProperties.getObjectProperty(key)));
    }

    /**
     * Each conditional key present is rewritten under its mapped name in the mapped type and then
     * removed. For example, key K mapped to N as int with value "5" leaves N = 5 and no K. The
     * removal happens after the type branches, so a key whose value type matches no branch is
     * deleted without being rewritten.
     */
    private static void postProcessExtendedSolaceProperties(TypedProperties toBePostProcessed) {
        Set<String> allKeys = toBePostProcessed.propertyNames();
        // The loop walks the mapping table rather than allKeys, so the removals below do not
        // change what is being iterated.
        CONVERTER_MAP_EXTENDED_PROPERTIES.forEach((nextKey, dependentMapping) -> {
            if (allKeys.contains(nextKey)) {
                final MappingInfo fieldInfo = dependentMapping.getMapping();
                if (String.class.equals(fieldInfo.getValueType())) {
                    toBePostProcessed.setProperty(fieldInfo.getPropertyName(), toBePostProcessed.getProperty(nextKey));
                } else if (int.class.equals(fieldInfo.getValueType())) {
                    final String valueMayBeInt = toBePostProcessed.getProperty(nextKey);
                    try {
                        toBePostProcessed.setIntegerProperty(fieldInfo.getPropertyName(), Integer.parseInt(valueMayBeInt));
                    } catch (NumberFormatException e) {
                        // Same conversion rules and error message as in toTypedProperties, but the
                        // key named is the extended one.
                        throw new IllegalArgumentException(String.format("Property %s has to be of type integer, can't convert value [%s]", nextKey, valueMayBeInt));
                    }
                } else if (long.class.equals(fieldInfo.getValueType())) {
                    final String valueMayBeLong = toBePostProcessed.getProperty(nextKey);
                    try {
                        toBePostProcessed.setLongProperty(fieldInfo.getPropertyName(), Long.parseLong(valueMayBeLong));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException(String.format("Property %s has to be of type long, can't convert value [%s]", nextKey, valueMayBeLong));
                    }
                } else if (boolean.class.equals(fieldInfo.getValueType())) {
                    final String valueMayBeBoolean = toBePostProcessed.getProperty(nextKey);
                    toBePostProcessed.setBooleanProperty(fieldInfo.getPropertyName(), Boolean.parseBoolean(valueMayBeBoolean));
                }
                // remove original property so when we merge properties we overwrite using "the dependent" property.
                toBePostProcessed.remove(nextKey);
            }
        });
    }

    @Internal
    @ProviderType
    public static final class Mapping {
        final MappingInfo direct;

        public Mapping(MappingInfo direct) {
            this.direct = direct;
        }

        public MappingInfo getDirect() {
            return direct;
        }

        @Override
        public String toString() {
            return "Mapping{" +
                    "direct=" + direct +
                    '}';
        }
    }

    @Internal
    @ProviderType
    public static final class DependentMapping {
        final MappingInfo mapping;
        final Dependency dependency;

        public DependentMapping(MappingInfo mapping, Dependency dependency) {
            this.mapping = mapping;
            this.dependency = dependency;
        }

        public Dependency getDependency() {
            return dependency;
        }

        public MappingInfo getMapping() {
            return mapping;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DependentMapping)) return false;

            DependentMapping that = (DependentMapping) o;

            // MappingInfo does not override equals, so two DependentMapping objects are equal only
            // when they share the same MappingInfo instance.
            if (!mapping.equals(that.mapping)) return false;
            return dependency.equals(that.dependency);
        }

        @Override
        public int hashCode() {
            int result = mapping.hashCode();
            // Combines the two hashes with the usual 31 multiplier, matching the fields compared
            // in equals.
            result = 31 * result + dependency.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Mapping{" +
                    "mapping=" + mapping +
                    '}';
        }
    }

    @Internal
    @ProviderType
    public static class Dependency {
        private final String dependentPropertyName;
        private final String dependentPropertyValue;

        public Dependency(String dependentPropertyName, String dependentPropertyValue) {
            this.dependentPropertyName = dependentPropertyName;
            this.dependentPropertyValue = dependentPropertyValue;
        }

        public String getDependentPropertyName() {
            return dependentPropertyName;
        }

        public String getDependentPropertyValue() {
            return dependentPropertyValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Dependency)) return false;

            Dependency that = (Dependency) o;

            // Both fields are compared with String.equals, so matching is exact and
            // case-sensitive.
            if (!dependentPropertyName.equals(that.dependentPropertyName))
                return false;
            return dependentPropertyValue.equals(that.dependentPropertyValue);
        }

        @Override
        public int hashCode() {
            int result = dependentPropertyName.hashCode();
            result = 31 * result + dependentPropertyValue.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Dependency{" +
                    "dependentPropertyName='" + dependentPropertyName + '\'' +
                    ", dependentPropertyValue='" + dependentPropertyValue + '\'' +
                    '}';
        }
    }

    @Internal
    public static class MappingInfo {
        final Class<?> hostClass;
        final Field field;
        final String propertyName;
        final Class<?> valueType;
        /**
         * Copied from the annotation's required attribute; the conversion methods in this class do
         * not read it.
         */
        final boolean required;

        public MappingInfo(Class<?> hostClass, Field field, String propertyName, Class<?> valueType, boolean required) {
            this.hostClass = hostClass;
            this.field = field;
            this.propertyName = propertyName;
            this.valueType = valueType;
            this.required = required;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public Class<?> getValueType() {
            return valueType;
        }

        public Class<?> getHostClass() {
            return hostClass;
        }

        public Field getField() {
            return field;
        }

        public boolean isRequired() {
            return required;
        }

        @Override
        public String toString() {
            return "MappingInfo{" +
                    "hostClass=" + hostClass +
                    ", field=" + field +
                    ", propertyName='" + propertyName + '\'' +
                    ", valueType=" + valueType +
                    ", required=" + required +
                    '}';
        }
    }
}
