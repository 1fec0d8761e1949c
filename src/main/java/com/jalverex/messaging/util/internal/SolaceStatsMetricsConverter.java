/*
 * Builds, once at class load, a map from each Metric constant to the statistic named by the
 * MetricsKeyMapping annotation on that constant, and answers metric reads from that map.
 * getFromSolaceStats looks up the metric's MappingInfo. For a StatType mapping it reads the value
 * from JCSMPStats with the stored constant; for a NextGenStatType mapping it asks the supplied
 * ApiMetricsCollector. The map is written only in the static initializer and only read afterwards.
 * A mapping that names a missing field fails class initialization.
 */
package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.util.Manageable;
import com.solacesystems.jcsmp.JCSMPStats;
import com.solacesystems.jcsmp.statistics.StatType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Converts vanilla JCSMP statistics engine values to new format metrics statistics
 *
 * Statistics type mapping is defined by metric annotation
 */
@Internal
@ProviderType
public final class SolaceStatsMetricsConverter {

    /**
     * Filled only by the static block below. A metric with no annotation, or whose annotation
     * targets a class other than StatType or NextGenStatType, gets no entry.
     */
    private static final Map<Manageable.ApiMetrics.Metric,MappingInfo> CONVERTER_MAP = new HashMap<>();

    static {
        final Manageable.ApiMetrics.Metric[] enums = Manageable.ApiMetrics.Metric.values();
        final Class<Manageable.ApiMetrics.Metric> metricClass = Manageable.ApiMetrics.Metric.class;

        for(final Manageable.ApiMetrics.Metric m : enums){
            try {
                // Enum constants are public fields named after the constant, so getField(m.name())
                // reaches the field that carries the annotation.
                final Field enumField = metricClass.getField(m.name());
                final MetricsKeyMapping mapper = enumField.getAnnotation(MetricsKeyMapping.class);
                if(null != mapper) {
                    try {
                        final Class<?> targetClass = mapper.target();
                        if (StatType.class.equals(targetClass) || NextGenStatType.class.equals(targetClass)) {
                            // The annotation names a field declared on its target class. If no
                            // such field exists, NoSuchFieldException becomes
                            // ExceptionInInitializerError, so the converter fails to load instead
                            // of running with a missing mapping.
                            final Field directMappedField = targetClass.getDeclaredField(mapper.mappedFieldName());
                            final int mappedFieldModifiers = directMappedField.getModifiers();
                            // if I am not a synthetic inner, i.e. a copy or Java implicit local field
                            if (!directMappedField.isSynthetic() &&
                                    Modifier.isFinal(mappedFieldModifiers) &&
                                    Modifier.isStatic(mappedFieldModifiers) &&
                                    Modifier.isPublic(mappedFieldModifiers)) {
                                // The field is static, so get(null) reads it without an instance.
                                // A field of any other type adds no entry; for example, a public
                                // static final int named by an annotation is skipped.
                                if (StatType.class.equals(directMappedField.getType())) {
                                    final StatType mappedConstantValue = (StatType) directMappedField.get(null);
                                    CONVERTER_MAP.put(m, new MappingInfo(targetClass, mappedConstantValue, mapper.metricsValueType()));
                                } else if (NextGenStatType.class.equals(directMappedField.getType())) {
                                    final NextGenStatType mappedConstantValue = (NextGenStatType) directMappedField.get(null);
                                    CONVERTER_MAP.put(m, new MappingInfo(targetClass, mappedConstantValue, mapper.metricsValueType()));
                                }
                            }
                        }
                    } catch (NoSuchFieldException e) {
                        throw new ExceptionInInitializerError(e);
                    }
                }
            } catch (IllegalAccessException | NoSuchFieldException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

    }


    @Internal
    public static long getFromSolaceStats(JCSMPStats solaceStats, Manageable.ApiMetricsCollector ngCollector, Manageable.ApiMetrics.Metric theMetric){
        Validation.nullIllegal(solaceStats, "Solace stats can't be null");
        Validation.nullIllegal(ngCollector, "Stats colector can't be null");
        Validation.nullIllegal(theMetric, "Metric collector can't be null");

        // Example: a metric annotated with target StatType and a field naming a StatType constant
        // maps to a MappingInfo with hostClass StatType and that constant, and its value comes
        // from solaceStats.getStat of that constant.
        final MappingInfo mapping = CONVERTER_MAP.get(theMetric);
        if(StatType.class.equals(mapping.hostClass)){
            if(long.class.equals(mapping.valueType)) {
                return solaceStats.getStat(mapping.mappedConstant);
            }else{
                throw new IllegalArgumentException("Unsupported metric value type "+mapping.valueType);
            }
        }else if(NextGenStatType.class.equals(mapping.hostClass)){
            if(long.class.equals(mapping.valueType)) {
                return ngCollector.getValue(theMetric);
            }else{
                throw new IllegalArgumentException("Unsupported metric value type "+mapping.valueType);
            }
        }else{
            throw new IllegalArgumentException("Unsupported stats type "+mapping.hostClass);
        }
    }

    /**
     * Each constructor sets exactly one of mappedConstant and ngMappedConstant and leaves the
     * other null. valueType carries the annotation's metricsValueType.
     */
    @Internal
    @ProviderType
    static class MappingInfo {
        final Class<?> hostClass;
        final StatType mappedConstant;
        final NextGenStatType ngMappedConstant;
        final Class<?> valueType;

        public MappingInfo(Class<?> hostClass, StatType mappedConstant, Class<?> valueType){
            this.hostClass = hostClass;
            this.mappedConstant = mappedConstant;
            this.valueType = valueType;
            this.ngMappedConstant = null;
        }

        public MappingInfo(Class<?> hostClass, NextGenStatType mappedConstant, Class<?> valueType){
            this.hostClass = hostClass;
            this.mappedConstant = null;
            this.valueType = valueType;
            this.ngMappedConstant = mappedConstant;
        }

        public Class<?> getValueType() {
            return valueType;
        }

        public Class<?> getHostClass() {
            return hostClass;
        }

        public StatType getMappedConstant() {
            return mappedConstant;
        }

        public NextGenStatType getNgMappedConstant() {
            return ngMappedConstant;
        }

        @Override
        public String toString() {
            return "MappingInfo{" +
                    "hostClass=" + hostClass +
                    ", mappedConstant=" + mappedConstant +
                    ", ngMappedConstant=" + ngMappedConstant +
                    ", valueType=" + valueType +
                    '}';
        }
    }
}
