/*
 * Builds once, in its static initializer, an immutable set of global names from a fixed list plus
 * the engine's own global members, and answers exact-match lookups against it.
 */
package kd.sdk.kingscript.global;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Whitelist of the global names kept by the sweep in {@link GlobalObject#setupInterop}: the
 * ECMAScript standard globals, {@code globalThis}, {@code console}, {@code NULL}, {@code $} and
 * {@link GlobalObject#getGlobalMembers()}. Everything else GraalJS defines ({@code Java},
 * {@code Packages}, {@code java}, {@code javax}, {@code javafx}, {@code com}, {@code org},
 * {@code edu}, {@code Graal}, {@code Polyglot}, {@code load}, {@code loadWithNewGlobal},
 * {@code print}, {@code printErr}, {@code arguments}) is removed; {@code $} is the route to Java.
 */
public final class GlobalNamesConf {

    private static final Set<String> allowed;

    static {
        // A name missing here is swept from the global scope, so a standard global left out
        // becomes unavailable to scripts.
        Set<String> set = new HashSet<>(Arrays.asList(
                // value properties and functions
                "globalThis", "NaN", "Infinity", "undefined",
                "eval", "isFinite", "isNaN", "parseFloat", "parseInt",
                "decodeURI", "decodeURIComponent", "encodeURI", "encodeURIComponent", "escape", "unescape",
                // constructors
                "Object", "Function", "Array", "String", "Boolean", "Number", "BigInt", "Symbol", "Date", "RegExp",
                "Error", "AggregateError", "EvalError", "RangeError", "ReferenceError", "SyntaxError", "TypeError", "URIError",
                "ArrayBuffer", "SharedArrayBuffer", "DataView",
                "Int8Array", "Uint8Array", "Uint8ClampedArray", "Int16Array", "Uint16Array", "Int32Array", "Uint32Array",
                "Float32Array", "Float64Array", "BigInt64Array", "BigUint64Array",
                "Map", "Set", "WeakMap", "WeakSet", "WeakRef", "FinalizationRegistry", "Promise", "Proxy",
                // namespaces
                "Math", "JSON", "Reflect", "Atomics", "Intl",
                // engine globals
                "console", "NULL", "$"));
        // Reads GlobalObject's members during class initialization, so those names are allowed
        // without being listed here.
        set.addAll(GlobalObject.getGlobalMembers());
        // Wrapped read-only so the set cannot change after initialization.
        allowed = Collections.unmodifiableSet(set);
    }

    private GlobalNamesConf() {
    }

    public static boolean allow(String globalName) {
        // Exact, case-sensitive match; a null name is never allowed, since the set holds no null.
        return allowed.contains(globalName);
    }
}
