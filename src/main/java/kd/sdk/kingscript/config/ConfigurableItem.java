/*
 * Runtime-retained annotation for types and fields whose required desc text can be read by
 * reflection.
 */
package kd.sdk.kingscript.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a configuration key.
 */
@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurableItem {
	String desc();
}
