/*
 * js2java tests value kinds in a fixed order: null, host object, proxy, boolean, string, number,
 * date, Super instance, and finally the generic view. java2js unwraps ScriptValueImpl and turns
 * Date into ScriptDate.
 */
package kd.sdk.kingscript.types;

import java.util.Date;

import kd.sdk.kingscript.types.builtins.ScriptDate;
import kd.sdk.kingscript.types.wrapper.ScriptProxyWrapper;

import org.graalvm.polyglot.Value;

/**
 * Conversions between script values and Java objects.
 */
public final class Types {

    /**
     * Hidden (non-enumerable) property under which the {@code Super} base class of
     * initialize_script.js keeps an instance's Java adapter.
     */
    public static final String SUPER_ADAPTER_KEY = "$$adapter";

    private Types() {
    }

    public static Object js2java(Value value) {
        if (value == null || value.isNull()) {
            return null;
        }
        // Host objects are checked first, so a Java object passed into a script comes back as the
        // same object.
        if (value.isHostObject()) {
            return value.asHostObject();
        }
        if (value.isProxyObject()) {
            Object proxy = value.asProxyObject();
            // A ScriptProxyWrapper gives back the Java object it wraps; any other proxy is
            // returned as is.
            return proxy instanceof ScriptProxyWrapper ? ((ScriptProxyWrapper<?>) proxy).unwrap() : proxy;
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        if (value.isString()) {
            return value.asString();
        }
        if (value.isNumber()) {
            // Picks the narrowest type: 42 gives Integer, 2^40 gives Long, 1.5 gives Double, and
            // 3.0 fits in an int, so it gives Integer 3.
            if (value.fitsInInt()) {
                return value.asInt();
            }
            if (value.fitsInLong()) {
                return value.asLong();
            }
            return value.asDouble();
        }
        // All three must hold, so only a full date-time instant becomes a java.util.Date; anything
        // less falls through to the later checks.
        if (value.isDate() && value.isTime() && value.isTimeZone()) {
            return Date.from(value.asInstant());
        }
        // Script objects built on Super return their Java adapter instead of a Map view; an
        // adapter that is not a host object falls through.
        if (value.hasMembers() && value.hasMember(SUPER_ADAPTER_KEY)) {
            Value adapter = value.getMember(SUPER_ADAPTER_KEY);
            if (adapter != null && adapter.isHostObject()) {
                return adapter.asHostObject();
            }
        }
        // Map, List or function view of the script value.
        return value.as(Object.class);
    }

    public static Object java2js(Object object) {
        // The raw Value is handed to polyglot as is; objects other than these two kinds pass
        // unchanged.
        if (object instanceof ScriptValueImpl) {
            return ((ScriptValueImpl) object).getJsValue();
        }
        if (object instanceof Date) {
            return ScriptDate.sharedOf((Date) object);
        }
        return object;
    }
}
