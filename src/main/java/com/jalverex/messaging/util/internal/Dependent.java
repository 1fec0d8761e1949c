package com.jalverex.messaging.util.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a property that is valid only while the property {@link #dependsOnProperty()} has the
 * value {@link #dependsOnPropertyValue()}.
 */
@Internal
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Dependent {

    String dependsOnProperty();

    String dependsOnPropertyValue();
}
