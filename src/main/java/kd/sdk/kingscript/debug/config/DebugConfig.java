/*
 * Decides debuggability from the const-version flag alone; the path only serves to compute that
 * flag.
 */
package kd.sdk.kingscript.debug.config;

import kd.sdk.kingscript.engine.ModuleExports;

/**
 * Which scripts a debug engine treats as debuggable: everything but the const-version modules.
 */
public class DebugConfig {

	public static boolean isDebuggable(String path) {
		return isDebuggable(path, ModuleExports.isConstVersionModule(path));
	}

	public static boolean isDebuggable(String path, boolean isConstVersionModule) {
		return !isConstVersionModule;
	}
}
