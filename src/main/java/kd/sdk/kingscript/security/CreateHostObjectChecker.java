/*
 * Guards creation of host Java objects from script code. It takes the engine bound to the current
 * thread, reads the cached security controller from its options, and throws
 * ScriptSecurityException naming the class when that controller refuses it.
 */
package kd.sdk.kingscript.security;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.engine.ScriptOptions;
import kd.sdk.kingscript.exception.ScriptSecurityException;

public final class CreateHostObjectChecker {

    public static void checkAllowCreateHostObject(Class<?> javaClass) {
        KingScriptEngineImpl engine = KingScriptEngineImpl.getCurrentEngineImpl();
        // With no current engine, or no controller configured, the check passes and creation goes
        // ahead.
        if (engine != null) {
            ScriptOptions options = engine.getOptions();
            SecurityController securityController = options.getCachedSecurityController();
            if (securityController != null) {
                if (!securityController.allowCreateHostObject(javaClass)) {
                    throw new ScriptSecurityException("not allow create host object: " + javaClass);
                }
            }
        }
    }


}
