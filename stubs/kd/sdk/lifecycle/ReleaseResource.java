// Stands in for the host platform's resource-release declaration; not part of the library.
package kd.sdk.lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the resources released after a call of the annotated method ("KingScriptEngine": the
 * proxy returns its engine).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReleaseResource {

    String[] value();
}
