/*
 * Names of engine pools; callers pass a constant's name(), such as "DEFAULT".
 */
package kd.sdk.kingscript.pool;

/**
 * Well-known engine pool names, used through name().
 */
public enum CommonPoolNames {
    DEFAULT
}
