/*
 * Static assertion methods for scripts, published as a host class symbol so scripts call them like
 * statics. Every failing check ends in fail, which throws AssertionError with the built message.
 */
package kd.sdk.kingscript.test;

import java.util.Objects;

import com.oracle.truffle.js.lang.JavaScriptLanguage;
import com.oracle.truffle.js.runtime.JSRealm;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.global.GlobalObject;

/**
 * Assertions for script unit tests, published to scripts as the constant global
 * {@code ScriptAssert}. A failed assertion throws AssertionError with the message, which
 * {@code evalTest} records for the running test method.
 */
public final class ScriptAssert {

    public static final String GLOBAL_NAME = "ScriptAssert";

    private ScriptAssert() {
    }

    /**
     * Defines the non-enumerable constant global (kept by bindings clear). Runs once per engine
     * while it is entered.
     */
    public static void setup(KingScriptEngineImpl engine) {
        // Reads the realm of the current thread, so this must run while the engine is entered.
        JSRealm realm = JavaScriptLanguage.getCurrentJSRealm();
        GlobalObject.putGlobalConstProperty(GLOBAL_NAME, realm.getEnv().asHostSymbol(ScriptAssert.class), realm);
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            fail(message);
        }
    }

    public static void assertEquals(Object expected, Object actual, String message) {
        // The number fallback lets Integer 1 from a script equal Double 1.0: Objects.equals is
        // false, but both doubleValue calls give 1.0.
        boolean equal = Objects.equals(expected, actual)
                || (expected instanceof Number && actual instanceof Number
                && ((Number) expected).doubleValue() == ((Number) actual).doubleValue());
        if (!equal) {
            // A null message gives only "expected: <1> but was: <2>"; otherwise the message and a
            // space come first.
            fail((message == null ? "" : message + " ") + "expected: <" + expected + "> but was: <" + actual + ">");
        }
    }

    public static void fail(String message) {
        throw new AssertionError(message);
    }
}
