package com.torbedor.iReader.reject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the app version (e.g. 11200) from which a type, constructor, method or field is part of
 * the interface offered to plugins. 0 (the default) gives no version.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.FIELD})
public @interface VersionCode {
    int value() default 0;
}
