/*
 * Helpers that shape the global object of a Truffle JavaScript realm. setupInterop defines NULL as
 * undefined and $ as the realm's Java object, attaches the global Packages value to $ as packages,
 * then deletes each string-keyed global that GlobalNamesConf.allow rejects. The put helpers define
 * data properties with fixed attribute sets: writable, configurable and non-enumerable; or
 * read-only and non-configurable, with an enumerable variant bound to the current thread's realm.
 */
package kd.sdk.kingscript.global;

import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.Property;
import com.oracle.truffle.js.lang.JavaScriptLanguage;
import com.oracle.truffle.js.runtime.JSRealm;
import com.oracle.truffle.js.runtime.JSRuntime;
import com.oracle.truffle.js.runtime.Symbol;
import com.oracle.truffle.js.runtime.objects.JSAttributes;
import com.oracle.truffle.js.runtime.objects.JSObject;
import com.oracle.truffle.js.runtime.objects.JSObjectUtil;
import com.oracle.truffle.js.runtime.objects.Undefined;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.sdk.kingscript.engine.ScriptOptions;

/**
 * Global Object utilities for Truffle JavaScript engine.
 *
 * <p>Provides methods to:</p>
 * <ul>
 *   <li>Define and manage global members accessible from scripts</li>
 *   <li>Set up Java interoperability (e.g., $, NULL)</li>
 *   <li>Control property attributes (enumerable, writable, configurable)</li>
 *   <li>Remove disallowed global properties based on whitelist</li>
 * </ul>
 *
 */
public class GlobalObject {

    /**
     * Unmodifiable and returned as is by the getter, so callers cannot change it.
     */
    private static final Set<String> globalMembers;

    static {
        Set<String> set = new HashSet<>();
        set.add("Long");
        set.add("Date");
        set.add("BigDecimal");
        set.add("Super");
        set.add("newArray");
        set.add("$$Interceptor");
        set.add("__cov__");
        globalMembers = Collections.unmodifiableSet(set);
    }

    public static Set<String> getGlobalMembers() {
        return globalMembers;
    }

    public static void setupInterop(JSRealm realm, ScriptOptions options) {
        DynamicObject globalObject = realm.getGlobalObject();

        // NULL is bound to undefined as a read-only, non-configurable, non-enumerable global.
        putGlobalConstProperty("NULL", Undefined.instance, realm);
        DynamicObject kingscriptObject =
                (DynamicObject) globalObject.get("Java");
        putGlobalConstProperty("$", kingscriptObject, realm);
        // Packages is read here, before the whitelist pass below may delete it from the global
        // object, so $.packages still refers to it.
        putConstProperty(kingscriptObject, "packages", JSObject.get(globalObject, "Packages"), realm);

        // 删除不在白名单中的全局变量，Symbol键保留
        for (Property property : globalObject.getShape().getPropertyList()) {
            Object key = property.getKey();
            if (key instanceof Symbol) {
                continue;
            }
            // Non-symbol keys are turned into strings with String.valueOf before the check.
            if (!GlobalNamesConf.allow(String.valueOf(key))) {
                JSObject.delete(globalObject, key);
            }
        }
    }

    public static void putGlobalProperty(Object key, Object value, JSRealm realm) {
        putProperty(realm.getGlobalObject(), key, value, realm);
    }

    public static void putGlobalConstProperty(Object key, Object value, JSRealm realm) {
        putConstProperty(realm.getGlobalObject(), key, value, realm);
    }

    public static void putProperty(DynamicObject jsObject, Object key, Object value, JSRealm realm) {
        JSObjectUtil.putDataProperty(
                realm.getContext(), jsObject, key, value,
                JSAttributes.getDefaultNotEnumerable()/* writable, NOT enumerable, configurable */);
    }

    public static void putConstProperty(DynamicObject jsObject, Object key, Object value, JSRealm realm) {
        JSObjectUtil.putDataProperty(
                realm.getContext(), jsObject, key, value,
                JSAttributes.notConfigurableNotEnumerableNotWritable());
    }

    /**
     * The object check is an assert and only runs when assertions are enabled.
     */
    public static void setSealed(DynamicObject jsObject, boolean sealed) {
        assert JSRuntime.isObject(jsObject);
        JSObject.setIntegrityLevel(jsObject, sealed);
    }


    /**
     * Unlike the other helpers this one takes the realm of the current thread, so it only works
     * inside an entered context, and its property is enumerable.
     */
    public static void putConstPropertyEnumerable(Object key, Object value) {
        JSRealm realm = JavaScriptLanguage.getCurrentJSRealm();
        JSObjectUtil.putDataProperty(
                realm.getContext(), realm.getGlobalObject(), key, value,
                JSAttributes.notConfigurableEnumerableNotWritable());
    }

}
