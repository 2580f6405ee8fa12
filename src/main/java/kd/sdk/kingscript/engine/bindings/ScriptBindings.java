/*
 * Name-keyed access to an engine's globals, a clear operation, and the last eval's export.
 */
package kd.sdk.kingscript.engine.bindings;

import kd.sdk.kingscript.types.ScriptValue;

/**
 * The script globals of an engine and the export of its last eval.
 */
public interface ScriptBindings {

	Object put(String name, Object value);

	Object get(String name);

	void clear();

	ScriptValue getExport();
}
