/*
 * A callback interface whose methods all default to no-ops, so an implementation overrides only
 * the events it cares about: an eval beginning, ending or failing, and the engine closing.
 */
package kd.sdk.kingscript.listener;

import kd.sdk.kingscript.engine.KingScriptEngine;

/**
 * Engine events. The engine passed is the outermost wrapper (the pool proxy for a pooled engine); the path is the
 * formatted script path, or the generated source name of a content eval.
 */
public interface EngineListener {

	default void onEvalBegin(KingScriptEngine engine, String scriptPath) {
	}

	default void onEvalEnd(KingScriptEngine engine, String scriptPath) {
	}

	default void onEvalException(KingScriptEngine engine, String scriptPath, Throwable e) {
	}

	default void awaitForClose(KingScriptEngine engine) {
	}

	default void onClosed(KingScriptEngine engine) {
	}
}
