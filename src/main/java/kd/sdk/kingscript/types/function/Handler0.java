/*
 * A callback with no arguments and no result, usable as a lambda such as () -> {}.
 */
package kd.sdk.kingscript.types.function;

/**
 * A callback without arguments or result.
 */
@FunctionalInterface
public interface Handler0 {

    void accept();
}
