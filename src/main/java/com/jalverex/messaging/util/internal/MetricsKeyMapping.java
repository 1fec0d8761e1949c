package com.jalverex.messaging.util.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a metric constant to the statistics constant {@link #mappedFieldName()} declared in
 * {@link #target()}; {@link #metricsValueType()} is the type of the metric's value.
 */
@Internal
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MetricsKeyMapping {

    Class<?> target();

    String mappedFieldName();

    Class<?> metricsValueType() default long.class;
}
