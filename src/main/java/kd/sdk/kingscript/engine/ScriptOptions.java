/*
 * Mutable option holder with no validation. The initializer fills in the store, security
 * controller, lib modules and preheat paths, while logging, interactive mode and the translation
 * target are fixed here.
 */
package kd.sdk.kingscript.engine;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.security.SecurityController;

/**
 * The options of an engine (or of all engines of a pool). A caller configures them in its ScriptInitializer;
 * engines only read them.
 */
public class ScriptOptions {

	private final DebugOptions debugOptions = new DebugOptions();

	private final TranslationOptions translationOptions = new TranslationOptions();

	private final List<LibModule> libModules = new ArrayList<>();

	private ScriptStore scriptStore;

	private SecurityController securityController;

	private String[] preheatScriptPaths;

	/**
	 * Private, so instances come only from createDefault.
	 */
	private ScriptOptions() {
	}

	public static ScriptOptions createDefault() {
		return new ScriptOptions();
	}

	public boolean isLogEnabled() {
		return false;
	}

	public boolean isInteractive() {
		return false;
	}

	public DebugOptions getDebugOptions() {
		return debugOptions;
	}

	public TranslationOptions getTranslationOptions() {
		return translationOptions;
	}

	public ScriptStore getScriptStore() {
		return scriptStore;
	}

	public void setScriptStore(ScriptStore scriptStore) {
		this.scriptStore = scriptStore;
	}

	public LibModule[] getLibModules() {
		// Returns a new array on each call, so changing it does not change the module list.
		return libModules.toArray(new LibModule[0]);
	}

	public void addModule(LibModule libModule) {
		// Appends without checking for duplicates or nulls; modules stay in the order added.
		libModules.add(libModule);
	}

	public SecurityController getCachedSecurityController() {
		return securityController;
	}

	public void setSecurityController(SecurityController securityController) {
		this.securityController = securityController;
	}

	public boolean isPreheat() {
		// True only for a non-empty array, so setPreheatScriptPaths() with no arguments, or with
		// null, turns preheat off.
		return preheatScriptPaths != null && preheatScriptPaths.length > 0;
	}

	public String[] getPreheatScriptPaths() {
		return preheatScriptPaths;
	}

	public void setPreheatScriptPaths(String... preheatScriptPaths) {
		// Stores the array as given, so later writes to it by the caller show through.
		this.preheatScriptPaths = preheatScriptPaths;
	}

	public static class DebugOptions {

		private boolean enabled;

		/**
		 * Default inspector port used when a debug engine is built.
		 */
		private int port = 9229;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}
	}

	public static class TranslationOptions {

		public TargetVersion getTargetVersion() {
			// Always ES2020, which supports ES modules.
			return TargetVersion.ES2020;
		}
	}

	public enum TargetVersion {
		ES2020(true);

		private final boolean supportEMS;

		TargetVersion(boolean supportEMS) {
			this.supportEMS = supportEMS;
		}

		/** Whether the target supports ES modules. */
		public boolean isSupportEMS() {
			return supportEMS;
		}
	}
}
