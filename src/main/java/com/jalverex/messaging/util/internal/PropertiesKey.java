package com.jalverex.messaging.util.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a property key constant that keeps its name when converted: {@link #target()} names the
 * component whose converter accepts the key, {@link #valueType()} the type its string value is
 * converted to (String, int, long or boolean).
 */
@Internal
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertiesKey {

    Class<?> target();

    Class<?> valueType();

    boolean required() default false;
}
