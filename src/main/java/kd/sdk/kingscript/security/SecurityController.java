/*
 * Defines the policy a script engine consults for host access. Four abstract checks decide class
 * lookup, host object creation, internal imports and constructor types. Default methods supply
 * statement-limit settings, thread access, and eval timeouts that come from a system property and
 * TimeoutChecker.
 */
package kd.sdk.kingscript.security;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.engine.ModuleExports;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.monitor.timeout.TimeoutChecker;

@ConfigurableItem(desc = "安全控制器")
public interface SecurityController {

    @ConfigurableItem(desc = "脚本执行超时管控开关")
    String LIMIT_SCRIPT_EVAL_TIMEOUT_CONFIG_KEY = "kingscript.limit.eval.timeout.enable";

    default long getLimitMaxStatements(){
        return 0;
    }

    default boolean isLimitMaxStatements(String modulePath) {
        // Modules whose path starts with @cosmic/bos-, or that ModuleExports reports as
        // const-version, are exempt from the statement limit. A null modulePath throws
        // NullPointerException here.
        if (modulePath.startsWith("@cosmic/bos-") || ModuleExports.isConstVersionModule(modulePath)) {
            return false;
        }
        return true;
    }

    default boolean isThreadAccessAllowed(Thread thread) {
        return true;
    }

    default boolean isLimitScriptEvalTimeout() {
        // Boolean.getBoolean reads a JVM system property, so the switch is on only when that
        // property equals "true", ignoring case.
        return Boolean.getBoolean(LIMIT_SCRIPT_EVAL_TIMEOUT_CONFIG_KEY);
    }

    default long getScriptEvalTimeout() {
        return TimeoutChecker.getDefaultScriptEvalTimeout();
    }

    default long getScriptEvalDebugTimeout() {
        return TimeoutChecker.getDefaultScriptEvalDebugTimeout();
    }

    boolean allowHostClassLookup(String fullClassName);

    boolean allowCreateHostObject(Class<?> cls);

    boolean allowImportInternal(String moduleName, String alias, ScriptInfo info);

    boolean allowUseConstructorType(String fullClassName, String alias, ScriptInfo info);
}
