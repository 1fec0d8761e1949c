package com.jalverex.messaging.util.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a property key constant that is renamed when converted: the new key is the value of the
 * public static String field {@link #mappedFieldName()} declared in {@link #mappedClass()};
 * {@link #valueType()} is the type the string value is converted to (String, int, long or boolean).
 */
@Internal
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertiesKeyMapping {

    Class<?> mappedClass();

    String mappedFieldName();

    Class<?> valueType();

    boolean required() default false;
}
