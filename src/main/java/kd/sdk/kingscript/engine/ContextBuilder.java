/*
 * Assembles a JavaScript context builder whose file system, host class access and optional
 * statement limit come from the script options and their security controller.
 */
package kd.sdk.kingscript.engine;

import java.util.function.Predicate;

import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.ScriptPathFormat;
import kd.sdk.kingscript.security.IgnoreSecurityCheck;
import kd.sdk.kingscript.security.SecurityController;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.ResourceLimits;
import org.graalvm.polyglot.Source;

/**
 * Builds the polyglot context of an engine.
 */
class ContextBuilder {

	/**
	 * One predicate for every context: an engine shared by several contexts accepts only one.
	 */
	private static final Predicate<Source> STATEMENT_LIMIT_FILTER = source -> {
		if (source.isInternal()) {
			return false;
		}
		// The filter runs on the thread executing the script, so the engine and its controller
		// come from that thread; without either, statements are not counted.
		KingScriptEngineImpl engine = KingScriptEngineImpl.getCurrentEngineImpl();
		if (engine == null) {
			return false;
		}
		SecurityController controller = engine.getOptions().getCachedSecurityController();
		if (controller == null) {
			return false;
		}
		// Name fallback: the source path, else a scheme-less URI as text, else the source name;
		// the formatted result is what the controller checks.
		String path = source.getPath();
		if (path == null && source.getURI() != null && source.getURI().getScheme() == null) {
			path = source.getURI().toString();
		}
		if (path == null) {
			path = source.getName();
		}
		return controller.isLimitMaxStatements(ScriptPathFormat.format(path));
	};

	static Context.Builder createExecutorContextBuilder(ScriptOptions options, LibFileSystem libFileSystem) {
		SecurityController controller = options.getCachedSecurityController();
		// Host class lookup passes when the security check is being ignored, when there is no
		// controller, or when the controller allows the class name.
		Context.Builder builder = Context.newBuilder("js")
				.allowExperimentalOptions(true)
				.option("js.esm-eval-returns-exports", "true")
				.allowIO(true)
				.fileSystem(libFileSystem)
				.allowHostAccess(HostAccess.ALL)
				.allowHostClassLookup(className -> IgnoreSecurityCheck.isIgnored()
						|| controller == null
						|| controller.allowHostClassLookup(className));
		// A limit of zero or less installs no statement limit at all.
		if (controller != null && controller.getLimitMaxStatements() > 0) {
			builder.resourceLimits(ResourceLimits.newBuilder()
					.statementLimit(controller.getLimitMaxStatements(), STATEMENT_LIMIT_FILTER)
					.build());
		}
		return builder;
	}
}
