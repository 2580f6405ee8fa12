/*
 * Delegates global reads and writes to the script engine's engine-scope bindings, fetched afresh
 * on every call. The last export is kept in a volatile field so a value set on one thread is seen
 * on another.
 */
package kd.sdk.kingscript.engine.bindings;

import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.DynamicObjectLibrary;
import com.oracle.truffle.api.object.Property;
import com.oracle.truffle.js.lang.JavaScriptLanguage;
import com.oracle.truffle.js.runtime.objects.JSProperty;
import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import javax.script.Bindings;
import javax.script.ScriptContext;

import kd.sdk.kingscript.global.GlobalObject;
import kd.sdk.kingscript.types.ScriptValue;

import org.graalvm.polyglot.Context;

/**
 * The engine's script globals (its ENGINE_SCOPE bindings) and the export of its last eval.
 */
public class ScriptBindingsImpl implements ScriptBindings {

	private final GraalJSScriptEngine scriptEngine;

	private volatile ScriptValue export;

	public ScriptBindingsImpl(GraalJSScriptEngine scriptEngine) {
		this.scriptEngine = scriptEngine;
	}

	private Bindings bindings() {
		return scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
	}

	@Override
	public Object put(String name, Object value) {
		return bindings().put(name, value);
	}

	@Override
	public Object get(String name) {
		return bindings().get(name);
	}

	/**
	 * Drops the export and the enumerable configurable globals; inside a ClearConstContext also the enumerable
	 * constant globals scripts defined. Engine globals are never removed.
	 */
	@Override
	public void clear() {
		export = null;
		bindings().clear();
		if (ClearConstContext.isActive()) {
			// The realm's global object can only be read while the polyglot context is entered on
			// this thread.
			Context context = scriptEngine.getPolyglotContext();
			context.enter();
			try {
				DynamicObject global = JavaScriptLanguage.getJSRealm(context).getGlobalObject();
				// Removes only string-keyed properties that are enumerable but not configurable
				// and are not engine globals; symbol keys and the non-enumerable standard
				// built-ins stay.
				for (Property property : global.getShape().getPropertyList()) {
					Object key = property.getKey();
					if (key instanceof String && JSProperty.isEnumerable(property) && !JSProperty.isConfigurable(property)
							&& !GlobalObject.getGlobalMembers().contains(key)) {
						DynamicObjectLibrary.getUncached().removeKey(global, key);
					}
				}
			} finally {
				// Leaving in finally keeps the thread from staying entered if a removal throws.
				context.leave();
			}
		}
	}

	@Override
	public ScriptValue getExport() {
		return export;
	}

	public void setExport(ScriptValue export) {
		this.export = export;
	}
}
