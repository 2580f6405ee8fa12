/*
 * Single-method hook, usable as a lambda, that fills in the options it receives.
 */
package kd.sdk.kingscript.engine;

/**
 * Configures the options before an engine or a pool reads them.
 */
@FunctionalInterface
public interface ScriptInitializer {

	void initialize(ScriptOptions options);
}
