/*
 * Single-method contract that takes a loaded script's text, its script path and its ScriptInfo and
 * returns a TransResult; it can be given as a lambda.
 */
package kd.sdk.kingscript.lib;

import kd.sdk.kingscript.transpiler.TransResult;

/**
 * Transpiles a loaded script (TypeScript or SDK text) to JavaScript for the lib file system.
 */
@FunctionalInterface
public interface TypeScriptLibTranspiler {

    TransResult trans(String script, String scriptPath, ScriptInfo scriptInfo);
}
