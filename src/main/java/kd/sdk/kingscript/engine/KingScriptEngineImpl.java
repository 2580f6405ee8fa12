/*
 * Runs TypeScript and JavaScript on a GraalJS polyglot context, transpiling through Babel, loading
 * scripts through a library file system and wrapping each evaluation with cost tracking, listener
 * events, security checks and optional timeouts. The constructor builds the context, stores this
 * engine as the JS realm's embedder data, runs the start-up scripts between an enter and a leave,
 * and creates the timeout interrupter when the security controller asks for one. Every public
 * evaluation ends in doEval. doEval takes the context lock, enters, builds a Source prefixed with
 * preAddScript, evaluates it, stores the result as the export binding and converts it to Java.
 * enter and leave must pair on the same thread in last-in-first-out order, and leaveCallList
 * records each enter so the matching leave can check and undo it.
 */
package kd.sdk.kingscript.engine;

import com.alibaba.fastjson.JSONObject;
import com.oracle.truffle.host.HostLanguageService;
import com.oracle.truffle.js.lang.JavaScriptLanguage;
import com.oracle.truffle.js.runtime.JSRealm;
import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import kd.bos.util.StringUtils;
import kd.sdk.kingscript.debug.config.DebugConfig;
import kd.sdk.kingscript.engine.bindings.ScriptBindings;
import kd.sdk.kingscript.engine.bindings.ScriptBindingsImpl;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.exception.ScriptSecurityException;
import kd.sdk.kingscript.global.GlobalObject;
import kd.sdk.kingscript.lib.ByteSeekableByteChannel;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.LibFileSystemContext;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.lib.ScriptPathFormat;
import kd.sdk.kingscript.lib.crypto.CryptoUtil;
import kd.sdk.kingscript.lib.store.ScriptMixedStore;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.lib.version.VersionedESModuleLoader;
import kd.sdk.kingscript.listener.EngineListener;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.cost.Collector;
import kd.sdk.kingscript.monitor.cost.Cost;
import kd.sdk.kingscript.monitor.cost.EngineCostType;
import kd.sdk.kingscript.monitor.cost.probe.ProbeContext;
import kd.sdk.kingscript.monitor.timeout.service.LevelTimeoutInterrupter;
import kd.sdk.kingscript.pool.KingScriptEnginePool;
import kd.sdk.kingscript.security.IgnoreSecurityCheck;
import kd.sdk.kingscript.security.SecurityController;
import kd.sdk.kingscript.test.KSUnitTestContext;
import kd.sdk.kingscript.test.KSUnitTestResult;
import kd.sdk.kingscript.test.ScriptAssert;
import kd.sdk.kingscript.test.plugin.IKSUnitTestPlugIn;
import kd.sdk.kingscript.transpiler.BabelTranspiler;
import kd.sdk.kingscript.transpiler.ScriptFeature;
import kd.sdk.kingscript.transpiler.TransResult;
import kd.sdk.kingscript.transpiler.TranspilerEvalContext;
import kd.sdk.kingscript.types.ScriptValue;
import kd.sdk.kingscript.types.ScriptValueImpl;
import kd.sdk.kingscript.types.Types;
import kd.sdk.kingscript.types.function.Handler0;
import kd.sdk.kingscript.util.FileUtil;
import kd.sdk.kingscript.util.ThreadCollector;
import kd.sdk.kingscript.util.ThreadCollectorMaps;
import kd.sdk.kingscript.util.ThreadValueCollector;
import kd.sdk.kingscript.util.Tuple;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.management.ExecutionListener;
import org.slf4j.Logger;

public class KingScriptEngineImpl implements KingScriptEngine {

    /**
     * Prefix for the names of sources evaluated from raw text. isEvalByContent recognises names
     * built with it, such as "eval-12.js" or "eval-12.mjs".
     */
    private static final String evalContentSourcePathPrefix = "eval-";

	/**
	 * Counter shared by all instances, so each engine gets a distinct name such as
	 * "ScriptEngine-3".
	 */
	private static final AtomicInteger engineNameSeq = new AtomicInteger();

	private static final Logger logger = Logs.getLogger();

	/**
	 * Shared counter that numbers anonymous eval sources and evalPath names, so repeated
	 * evaluations of the same content get distinct source names.
	 */
	private static final AtomicInteger evalSeq = new AtomicInteger();

	/**
	 * Resolves the engine from the embedder data the constructor set on its realm. When the
	 * calling thread has no current realm, the lookup may throw AssertionError or
	 * NullPointerException; both are swallowed and null is returned.
	 */
	public static KingScriptEngineImpl getCurrentEngineImpl() {
		KingScriptEngineImpl engine = null;
		try {
			JSRealm jsRealm = JavaScriptLanguage.getCurrentJSRealm();
            if (jsRealm != null) {
            	engine = (KingScriptEngineImpl) jsRealm.getEmbedderData();
            }
		} catch (java.lang.AssertionError | NullPointerException ae) {
			// no current realm on this thread
		}
		return engine;
	}

	/**
	 * Uses default options, a lazily created private transpiler and no pool.
	 */
	static KingScriptEngineImpl create() {
		return new KingScriptEngineImpl(null, null, null, null);
	}

	static KingScriptEngineImpl create(ScriptInitializer initializer) {
		return new KingScriptEngineImpl(initializer, null, null, null);
	}

	/**
	 * A null supplier makes the engine create and own its transpiler. A non-null pool makes close
	 * skip waiting for pending leaves and skip firing onClosed.
	 */
	public static KingScriptEngineImpl create(
			ScriptOptions options,
			Supplier<BabelTranspiler> sharedTranspilerSupplier,
			KingScriptEnginePool pool
			)
	{
        return new KingScriptEngineImpl(null, options, sharedTranspilerSupplier, pool);
	}

	/**
	 * Thread that created or last entered the engine; close clears it.
	 */
	private final AtomicReference<Thread> ownThread = new AtomicReference<>();

	private final boolean logEnabled;

	/**
	 * Text prepended to every Source built by buildSource. It stays empty until initEngineAll
	 * reads it, so the start-up scripts run without it.
	 */
	private String preAddScript = "";

	private final GraalJSScriptEngine scriptEngine;

	private final Context context;

	private final ScriptBindingsImpl allBindings;

	private ExecutionListener executionListener;

	private final Supplier<BabelTranspiler> transpilerSupplier;

	/**
	 * True when a supplier was passed. In that case each transpile closes the supplied transpiler
	 * after use, and close leaves it alone.
	 */
	private final boolean useSharedTranspiler;

	/**
	 * Created on first use by the default supplier; only in that case does close close it.
	 */
	private BabelTranspiler internalTranspiler;

	private final KingScriptContext kingScriptContext;

	private final ScriptOptions options;

	private final LibFileSystem libFileSystem;

	private final List<EngineListener> listeners = new LinkedList<>();

	/**
	 * Also serves as the monitor that serialises close and isClosed.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();

	private final String name;

	private final boolean enableTimeout;

	/**
	 * Created only when enableTimeout is true, otherwise it stays null.
	 */
	private LevelTimeoutInterrupter levelControlTimeoutInterrupter;

	private final boolean debug;

	/**
	 * Set only in debug mode, from the value the debug engine factory publishes through
	 * ThreadValueCollector.
	 */
	private String debugUrl;

	private String debugId;

	private final JSRealm jsRealm;

	/**
	 * Stack of pending leave actions, one per enter, each tagged with the entering thread. The
	 * list also serves as the monitor for enter and leave, and its size at enter is the nesting
	 * level the leave action checks.
	 */
	private final LinkedList<Tuple<Thread, Handler0>> leaveCallList = new LinkedList<>();

	/**
	 * Outer engine wrapping this one, if any. Listener events and checkClosed use it, and
	 * getTopWrapper falls back to this.
	 */
	private KingScriptEngine topWrapper;

	private final KingScriptEnginePool pool;

	private KingScriptEngineImpl(
			ScriptInitializer initializer,
			ScriptOptions options,
			Supplier<BabelTranspiler> sharedTranspilerSupplier,
			KingScriptEnginePool pool
			)
	{
		this.pool = pool;

        name = "ScriptEngine-" + engineNameSeq.incrementAndGet();

        setOwnThread(Thread.currentThread());

		// The initializer may change the options before anything reads them, so it runs before
		// logEnabled and debug are taken.
		if (options == null) {
			options = ScriptOptions.createDefault();
		}
		if (initializer != null) {
			initializer.initialize(options);
		}
		logEnabled = options.isLogEnabled();

		debug = options.getDebugOptions().isEnabled();


        // Times the whole initialisation; the cost is logged and warned when the try block ends.
        try (Cost cost = Collector.cost(EngineCostType.engine_init.name(), name).logOnClose().warnOnClose()) {

        	if (logEnabled) {
        		logger.info("init " + name);
        	}

        	this.options = options;

		    transpilerSupplier = sharedTranspilerSupplier
		    		== null ? () -> {
		    			if (internalTranspiler == null) {
		    				internalTranspiler = BabelTranspiler.create(this.options);
		    			}
		    			return internalTranspiler;
		    		} : sharedTranspilerSupplier;

			useSharedTranspiler = sharedTranspilerSupplier != null;

	        // The store is wrapped in ScriptMixedStore on both branches, so the cast two lines
	        // below holds. The store and the file system refer to each other, so the back
	        // reference is set after construction.
	        ScriptStore scriptStore = options.getScriptStore();
	        if (scriptStore == null) {
	        	scriptStore = ScriptMixedStore.wrap(ScriptStore.create());
			} else {
				scriptStore =  ScriptMixedStore.wrap(scriptStore);
			}
	        // The file system receives this engine's ts2js as its transpile callback.
	        libFileSystem = new LibFileSystem(this::ts2js, options.getLibModules(), scriptStore, debug);
			((ScriptMixedStore) scriptStore).setLibFileSystem(libFileSystem);

			// During context building, values published under "HostContext" and
			// "HostLanguageService" are collected on this thread. They are read back before the
			// collector closes.
			try (ThreadCollector<Map<String, Object>> tc = ThreadCollector.create()) {
				Context.Builder ctxBuilder = ContextBuilder.createExecutorContextBuilder(options, libFileSystem);
				if (debug) {
					// The debug engine factory reports its debugger URL through this collector.
					try (ThreadValueCollector tvc = ThreadValueCollector.setup()) {
						scriptEngine = InternalEngineFactory.createDebugEngine(ctxBuilder, options);
						debugUrl = (String) tvc.getValue();
					}
				} else {
					scriptEngine = InternalEngineFactory.createSharedEngine(ctxBuilder);
				}
				context = scriptEngine.getPolyglotContext();
		        kingScriptContext = KingScriptContext.create(context);
		        kingScriptContext.setHostContext(ThreadCollectorMaps.getIfHasThreadCollector("HostContext"));
		        kingScriptContext.setHostLanguageService((HostLanguageService) ThreadCollectorMaps.getIfHasThreadCollector("HostLanguageService"));
		        allBindings = new ScriptBindingsImpl(this.scriptEngine);
			}
	        // The realm exists only once the context does. Storing this as embedder data is what
	        // lets getCurrentEngineImpl find the engine.
	        jsRealm = JavaScriptLanguage.getJSRealm(context);
	        VersionedESModuleLoader.install(jsRealm, libFileSystem);
	        jsRealm.setEmbedderData(this);
	        GlobalObject.setupInterop(jsRealm, options);
			// Start-up scripts run entered and with security checks suppressed. Any failure
			// becomes "init engine error", and leave runs in every case.
			enter();
			try {
				try (IgnoreSecurityCheck isc = IgnoreSecurityCheck.setup()) {
					this.initEngineAll();
				}
			} catch (Throwable error) {
				throw new ScriptException("init engine error", error);
			} finally  {
				leave();
			}

			executionListener = null;

			SecurityController securityController = options.getCachedSecurityController();
			// Timeouts are on only when a cached security controller asks to limit eval time.
			enableTimeout = securityController != null && securityController.isLimitScriptEvalTimeout();
			if (enableTimeout) {
				levelControlTimeoutInterrupter = LevelTimeoutInterrupter.create(name, context, this);
			}
        }

	}

	/**
	 * Evaluates the start-up resource when it is non-empty, then an exports shim for targets
	 * without ES modules, then loads preAddScript, then preheats. preAddScript is read after the
	 * first two evaluations, so they are not prefixed.
	 */
	private void initEngineAll() throws javax.script.ScriptException {
		String initScriptNamePrefix = "[engine]";
		String initExportsJS = "if(typeof exports=='undefined')exports={}";

		ScriptAssert.setup(this);
		String initScript = FileUtil.readResource("/asset/engine/initialize_script.js");
		if (initScript.length() > 0) {
			String initScriptPath = "/asset/engine/initialize_script.js";
			// Appending ";undefined" makes the script's completion value undefined. The name keeps
			// only the file part after the last '/', giving "[engine]initialize_script.js".
			evalInternal(initScript + ";undefined", initScriptNamePrefix + initScriptPath.substring(initScriptPath.lastIndexOf('/') + 1));
		}

		if (!this.options.getTranslationOptions().getTargetVersion().isSupportEMS()) {
			// Defines a global exports object for non-ES-module targets when none exists.
			evalInternal(initExportsJS + ";undefined", initScriptNamePrefix + "initialize_exports" + ".js");
		}

		this.preAddScript = FileUtil.readResource("/asset/engine/pre_add_script.js");

		this.preheat();
	}

	/**
	 * Evaluates the configured paths in order. The first failure stops the remaining paths and is
	 * only logged as a warning, so construction still succeeds.
	 */
	private void preheat() {
		if (this.options.isPreheat()) {
			try {
				String[] scriptPaths = this.options.getPreheatScriptPaths();
				if (scriptPaths != null && scriptPaths.length > 0) {
					for (String scriptPath : scriptPaths) {
						this.evalPath(scriptPath);
					}
				}
			} catch (Throwable t) {
				logger.warn("preheat failed: " + t.getMessage(), t);
			}
		}
	}

	public KingScriptEnginePool getPool() {
		return pool;
	}

	public ScriptOptions getOptions() {
		return options;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Builds an internal, cached, non-interactive Source with no URI. It neither enters nor locks,
	 * so the caller must already have entered, as the constructor does.
	 */
	private Object evalInternal(String js, String name) throws javax.script.ScriptException {
		Source source = buildSource(js, null, false, true, true, name);
		return scriptEngine.getPolyglotContext(scriptEngine.getContext()).eval(source);
    }

	public LibFileSystem getLibFileSystem() {
		return libFileSystem;
	}

	/**
	 * Pushes a leave action capturing the current stack depth. The action passes when the list
	 * size after removal equals that depth: the first enter records 0, and its leave finds 0 after
	 * popping. If the current realm differs, the main realm switches into this engine's realm and
	 * the action switches back to the previous one. Debug mode skips the checks.
	 */
	@Override
	public final void enter() {
		checkClosed();
		synchronized (leaveCallList) {
			context.enter();
			ProbeContext.enter();
			int level = leaveCallList.size();
			JSRealm currentRealm = JSRealm.get(null);
			Thread thread = Thread.currentThread();
			setOwnThread(thread);
            if (jsRealm != currentRealm) {
				JSRealm.getMain(null).enterRealm(null, jsRealm);
            	leaveCallList.addLast(new Tuple<>(thread, () -> {
        			if (!debug && !(level == leaveCallList.size() && thread == Thread.currentThread() && JSRealm.get(null) == jsRealm)) {
        				throw new ScriptException("enter-leave call mismatch!");
        			}
        			JSRealm.getMain(null).leaveRealm(null, currentRealm);
            	}));
			} else {
				leaveCallList.addLast(new Tuple<>(thread, () -> {
					if (!debug && !(level == leaveCallList.size() && thread == Thread.currentThread())) {
						throw new ScriptException("enter-leave call mismatch, enter=" + thread + ", leave=" + Thread.currentThread());
					}
				}));
			}
		}
	}

	@Override
	public final void leave() {
		checkClosed();
		doLeave();
	}

	/**
	 * Pops and runs the newest leave action, then ProbeContext.leave, then context.leave; the
	 * nested finally blocks make all three run. An IllegalStateException from context.leave is
	 * held and rethrown afterwards unless debugging. An exception from the leave action itself
	 * propagates instead. An empty list does nothing.
	 */
	private void doLeave() {
		synchronized (leaveCallList) {
			if (!leaveCallList.isEmpty()) {
				IllegalStateException illegalStateException = null;
				try {
					leaveCallList.removeLast().getValue().accept();
				} finally {
					try {
						ProbeContext.leave();
					} finally {
						// Multiple enters on the same thread are valid, polyglot context leave will throw an exception,
						// but here ignore the exception and throw it at the appropriate time later.
						try {
							context.leave();
						} catch (IllegalStateException e) {
							illegalStateException = e;
						}
					}
				}
	            if (!debug && illegalStateException != null) {
	            	throw illegalStateException;
	            }
			}
		}
	}

	/**
	 * Wait for the engine to leave all threads, and the controller of the engine is responsible for entering and leaving.
	 */
	private void waitLeaved() {
		// In debug mode, waits up to 100 rounds of 100 ms while entries from other threads remain.
		// It then pops every remaining entry regardless of thread.
		if (debug) {
	        try {
	        	int round = 0;
		        while (hasOtherThreadLeaveCall() && round++ < 100) {
						Thread.sleep(100);
		        }
	        } catch (InterruptedException e) {
	        }
		}
		// removeLast runs before the action can fail, so each iteration shrinks the list and the
		// loop ends even when every leave throws.
		while (!leaveCallList.isEmpty()) {
			try {
				doLeave();
			} catch (Exception e) {
				// which means this engine is 【dirty】
				logger.warn("Orphaned enter-leave during engine close, engine marked dirty. " + e.getMessage());
			}
		}
	}

	/**
	 * True when any pending entry was made by a thread other than the caller.
	 */
	private boolean hasOtherThreadLeaveCall() {
		synchronized (leaveCallList) {
			if (leaveCallList.isEmpty()) {
				return false;
			}
			Thread thread = Thread.currentThread();
			for (Tuple<Thread, Handler0> lc : leaveCallList) {
				if (lc.getKey() != thread) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public ScriptBindings getBindings() {
		return allBindings;
	}

	/**
	 * Returns the compiled text for crypto script paths and the original source otherwise; the
	 * channel is closed on return.
	 */
	@Override
	public String load(String scriptPath) {
		checkClosed();
		try (
				ByteSeekableByteChannel bc = libFileSystem.newByteChannel(scriptPath)
				) {
			return CryptoUtil.isCryptoScript(scriptPath) ? bc.getCompiledScript() : bc.getOriginalScript();
		} catch (IOException e) {
			throw ScriptException.wrap(e);
		}
	}

	/**
	 * Same choice of text as load, returned under "data" together with the channel's "version".
	 */
	@Override
	public JSONObject loadWithVersion(String scriptPath) {
		checkClosed();
		JSONObject result = new JSONObject();
		try (
				ByteSeekableByteChannel bc = libFileSystem.newByteChannel(scriptPath)
				) {
            result.put("data", CryptoUtil.isCryptoScript(scriptPath) ? bc.getCompiledScript() : bc.getOriginalScript());
            result.put("version", bc.getVersion());
        } catch (IOException e) {
			throw ScriptException.wrap(e);
		}
		return result;
	}

	@Override
	public void addListener(EngineListener el) {
		listeners.add(el);
	}

	@Override
	public void removeListener(EngineListener el) {
		listeners.remove(el);
	}

	@Override
	public List<EngineListener> getListeners() {
		return Collections.unmodifiableList(listeners);
	}

	@Override
	public boolean isClosed() {
		synchronized (closed) {
			return closed.get();
		}
	}

	@Override
	public boolean isDebuggable() {
		return debug;
	}

	@Override
	public String getDebugUrl() {
		return debugUrl;
	}

	public String getDebugId() {
		return debugId;
	}

	public void setDebugId(String debugId) {
		this.debugId = debugId;
	}

	public KingScriptContext getKingScriptContext() {
		return kingScriptContext;
	}

	/**
	 * Checks the outer wrapper's state when one is set, otherwise this engine's own.
	 */
	private void checkClosed() {
		if (getTopWrapper().isClosed()) {
			throw new ScriptException("Engine has closed.");
		}
	}

	/**
	 * Without a pool, first drains pending enters and lets listeners await the close.
	 * compareAndSet makes the teardown run once even if close is called again. onClosed fires only
	 * for engines without a pool.
	 */
	@Override
	public void close() {
		synchronized (closed) {

			if (pool == null && !closed.get()) {
				waitForClosed();
			}

			if (closed.compareAndSet(false, true)) {

				if (logEnabled) {
					logger.info("close " + name);
				}

				if (!useSharedTranspiler && internalTranspiler != null) {
				    internalTranspiler.close();
				}

				if (enableTimeout) {
					levelControlTimeoutInterrupter.destroy();
				}

				if (executionListener != null) {
					executionListener.close();
					executionListener = null;
				}

				InternalEngineFactory.onClosed(scriptEngine.getPolyglotEngine());

				if (pool == null) {
				    fireOnClosed();
				}

				setTopWrapper(null);
				setOwnThread(null);
				setDebugId(null);
			}

		}
	}

	@SuppressWarnings("unchecked")
    @Override
	public <T> T unwrap(Class<T> cls) {
		// Matches only the exact runtime class; subclasses and interfaces give null.
		return cls == this.getClass() ? (T) this : null;
	}

	/**
	 * The whole string must match. So "eval-7.mjs" passes, while "eval-.js" and "lib/eval-7.js" do
	 * not.
	 */
	public static boolean isEvalByContent(String sourcePath) {
        return sourcePath != null && sourcePath.matches(evalContentSourcePathPrefix + "\\d+\\.(m)?js");
    }

    /**
     * The name comes from defaultName first, then "<shell>" for interactive sources, else "eval-N"
     * with ".mjs" when the target supports ES modules and ".js" otherwise. A non-null scriptPath
     * becomes the URI. Interactive sources are built literal, so build's IOException cannot arise
     * for them.
     */
    private Source buildSource(String js, String scriptPath, boolean interactive, boolean internal, boolean cached, String defaultName) {
		String name;
		if (defaultName != null) {
			name = defaultName;
		} else if (interactive) {
			name = "<shell>";
		} else {
			name = evalContentSourcePathPrefix + evalSeq.incrementAndGet() + (options.getTranslationOptions().getTargetVersion().isSupportEMS() ? ".mjs" : ".js");
		}
    	Source.Builder sb = Source.newBuilder("js", wrapJS(js), name)
    			.cached(cached)
    			.internal(internal)
    			.interactive(interactive)
    			;
		if (scriptPath != null) {
			sb.uri(URI.create(scriptPath));
		}
    	try {
    		return interactive ? sb.buildLiteral() : sb.build();
    	} catch (IOException e) {
    		throw ScriptException.wrap(e);
    	}
    }

	private String wrapJS(String js) {
		return this.preAddScript + js;
	}

	@Override
	public String ts2js(String ts) {
		checkClosed();
		return ts2js(ts, null, null).getCode();
	}

	/**
	 * Switches the library path context to scriptPath for the duration of the transpile.
	 * Const-version modules get no source mapping and no security check. Coverage runs set the
	 * __isUnitTest__ binding. A shared transpiler is closed after each use by try-with-resources,
	 * while the private one is kept.
	 */
	private TransResult ts2js(String ts, String scriptPath, ScriptInfo scriptInfo) {
		try (Cost cost = Collector.cost(EngineCostType.transpiler_trans.name(), scriptPath).logOnClose().warnOnClose()) {
			try(LibFileSystemContext.CurrentLibPathCloseable cc = getLibFileSystem().getLibFileSystemContext().switchTo(scriptPath)) {
				boolean isConstVersionModule = ModuleExports.isConstVersionModule(scriptPath);
				boolean debuggable = this.debug && DebugConfig.isDebuggable(scriptPath, isConstVersionModule);
				boolean mappingSource = !ModuleExports.isConstVersionModule(scriptPath);
                boolean needCover = KSUnitTestContext.isNeedCover(scriptPath);
				if (needCover) {
					this.getBindings().put("__isUnitTest__", true);
				}
				if (useSharedTranspiler) {
					try (BabelTranspiler transpiler = transpilerSupplier.get()) {
			        	TransResult trans = transpiler.trans(this, ts, debuggable, mappingSource);
						if (!isConstVersionModule && !trans.isSkipTrans()) {
							this.checkScriptContentSecurity(trans, scriptPath, scriptInfo);
						}
						return trans;
					}
				} else {
					TransResult trans = transpilerSupplier.get().trans(this, ts, debuggable, mappingSource);
					if (!isConstVersionModule && !trans.isSkipTrans()) {
						this.checkScriptContentSecurity(trans, scriptPath, scriptInfo);
					}
					return trans;
				}
			}
		}
	}

	/**
	 * Checks every internal import, then every $.type constructor type. The first disallowed one
	 * throws ScriptSecurityException, naming the path when known and the recorded line. Without a
	 * security controller nothing is checked.
	 */
	private void checkScriptContentSecurity(TransResult trans, String scriptPath, ScriptInfo scriptInfo) {
		SecurityController securityController = options.getCachedSecurityController();
		if (securityController != null) {
			ScriptFeature scriptFeature = trans.getScriptFeature();

			for (Map.Entry<String, Integer> item : scriptFeature.getImportInternalPath().entrySet()) {
				String importInternalModulePath = item.getKey();
				if (!securityController.allowImportInternal(scriptPath, importInternalModulePath, scriptInfo)) {
					String msg = "Not allow import internal module '" + importInternalModulePath + "'";
					if (scriptPath != null) {
						msg += " in " + scriptPath;
					}
					msg += " @line " + item.getValue();
					throw new ScriptSecurityException(msg);
				}
			}

			for (Map.Entry<String, Integer> item : scriptFeature.getConstructorType().entrySet()) {
				String type = item.getKey();
				if (!securityController.allowUseConstructorType(scriptPath, type, scriptInfo)) {
					String msg = "Not allow use $.type('" + type + "')";
					if (scriptPath != null) {
						msg += " in " + scriptPath;
					}
					msg += " @line " + item.getValue();
					throw new ScriptSecurityException(msg);
				}
			}
		}
	}

	@Override
	public Object eval(String ts) {
		return doEval(ts2js(ts), null, null, null, false, "evalTS");
	}

	@Override
	public Object evalJavaScript(String js) {
		ts2js(js);
		return doEval(js, null, null, null, false, "evalJS");
	}

	@Override
	public Object evalPath(String scriptPath) {
		return evalPath(scriptPath, false).getValue();
	}

	@Override
	public Object evalLib(String libPath) {
		return evalPath(libPath, true).getValue();
	}

	/**
	 * The name drops a ".ts" or ".js" extension and appends a tag built from the version and the
	 * content hash. Non-libs and debuggable libs also get a fresh sequence number, then ".mjs".
	 * Libs without debugging keep the same name for the same version and content.
	 */
	public Tuple<ByteSeekableByteChannel, Object> evalPath(String scriptPath, boolean isLib) {
        try (
                ByteSeekableByteChannel bc = libFileSystem.newByteChannel(scriptPath);
                LibFileSystemContext.CurrentLibPathCloseable cc = libFileSystem.getLibFileSystemContext().switchTo(bc.getScriptPath())
            ) {
            String name = bc.getScriptPath();
            String lwName = name.toLowerCase();
            String formattedScriptPath = ScriptPathFormat.format(bc.getScriptPath());
            
            int hashCode = bc.getCompiledScript().hashCode();
            // Negating Integer.MIN_VALUE overflows back to itself, so that value maps to 0; any
            // other negative hash is negated, for example -42 becomes 42.
            if (hashCode == Integer.MIN_VALUE) {
                hashCode = 0;
            } else if (hashCode < 0) {
                hashCode = 0 - hashCode;
            }

            String seqTag = '(' + bc.getVersion() +  '_' + hashCode + ')';
            
            if (!isLib || debug && DebugConfig.isDebuggable(formattedScriptPath)) {
                seqTag += "-" + evalSeq.incrementAndGet();
            }
            if (lwName.endsWith(".ts") || lwName.endsWith(".js")) {
                name = name.substring(0, name.length() - 3) + seqTag + ".mjs";
            } else {
                name += seqTag + ".mjs";
            }

            String compiledScript = null;
            // Under coverage, the original source is transpiled again. Otherwise, or when that
            // yields an empty string, the precompiled text is used.
            boolean needCover = KSUnitTestContext.isNeedCover(bc.getScriptPath());
            if (needCover) {
                this.getBindings().put("__isUnitTest__", true);
                compiledScript = ts2js(bc.getOriginalScript());
            }
            if (StringUtils.isEmpty(compiledScript)) {
                compiledScript = bc.getCompiledScript();
            }

			return new Tuple<>(bc, doEval(
                    compiledScript,
                    bc.getScriptPath(),
					formattedScriptPath,
		            name,
                    isLib,
					isLib ? "evalLib" : "evalPath"
					));
        } catch (IOException e) {
            throw ScriptException.wrap(e);
        }
	}

	/**
	 * Acquires in this order: lock, enter, reset limits. When TranspilerEvalContext.get() is
	 * non-null, the lock is neither taken nor released. If enter or resetLimits throws, the catch
	 * releases only what was taken and rethrows.
	 */
	private Object doEval(String js, String originalFullScriptPath, String formattedScriptPath, String defaultName, boolean isLib, String caller) {
		checkClosed();

		boolean callByTranspiler = TranspilerEvalContext.get() != null;
		if (!callByTranspiler) {
			kingScriptContext.getLock().lock();
		}
		boolean entered = false;
		try {
			enter();
			entered = true;
			context.resetLimits();
		} catch (Throwable e) {
			// The try below is not reached, so its finally releases nothing: undo here what was
			// taken.
			if (entered) {
				leave();
			}
			if (!callByTranspiler) {
				kingScriptContext.getLock().unlock();
			}
			throw e;
		}
		
		String eventScriptPath = formattedScriptPath;

		Cost cost = null;
		try {
			cost = Collector.cost(EngineCostType.engine_eval.name(), formattedScriptPath)
					.logOnClose().warnOnClose();

			boolean interactive = options.isInteractive();
			boolean cached = false;
			// Only libraries are cached, and only when neither the engine nor the path is in debug
			// mode.
			if (isLib && !debug && !DebugConfig.isDebuggable(formattedScriptPath)) {
				cached = true;
			}
	    	Source source = buildSource(js, originalFullScriptPath, interactive, false, cached, defaultName);
			logger.debug(name + " " + caller + ": " + source.getName());
	    	
			// Anonymous evaluations report their generated source name, such as "eval-5.js", to
			// listeners.
			if (eventScriptPath == null) {
				eventScriptPath = source.getName();
			}

			fireOnEvalBegin(eventScriptPath);

			// Timing covers only evaluations that have a real script path; endTiming in finally
			// uses the same condition.
			if (enableTimeout) {
				if (originalFullScriptPath != null) {
					levelControlTimeoutInterrupter.startTiming(source.getName(), originalFullScriptPath);
				}
			}
			Value value = null;
			try (EvalContext ec = EvalContext.setup(this, originalFullScriptPath)) {
				value = scriptEngine.getPolyglotContext(scriptEngine.getContext()).eval(source);
			}
			if (interactive) {
			    scriptEngine.getContext().getWriter().flush();
			}
			// Each successful evaluation replaces the export binding with its result; evalTest
			// reads it afterwards.
			allBindings.setExport(ScriptValueImpl.create(value));

			fireOnEvalEnd(eventScriptPath);

            return Types.js2java(value);
        } catch (Throwable e) {
			if (cost != null) {
				cost.setExceptionContext(e.getMessage());
			}
        	fireOnEvalException(eventScriptPath, e);
        	if (enableTimeout) {
        		if (originalFullScriptPath != null) {
					try {
						levelControlTimeoutInterrupter.onTimeout();
					} catch (ScriptException se) {
						if (cost != null) {
							cost.setExceptionContext(se.getMessage());
						}
					}
        		}
        	}
            throw ScriptException.wrap(e);
        } finally {
        	// Releases in reverse order of acquisition: cost, timing, leave, then the lock last.
        	if (cost != null) {
        		cost.close();
        	}
        	if (enableTimeout) {
        		if (originalFullScriptPath != null) {
        			levelControlTimeoutInterrupter.endTiming();
        		}
        	}
        	leave();
        	if (!callByTranspiler) {
        		kingScriptContext.getLock().unlock();
        	}
        }
	}

	/**
	 * No modules means every shared export module. The list is sorted before the store lookup.
	 */
	@Override
	public Map<String, List<String>> listModuleTypes(String... modules) {
		checkClosed();
		if (modules == null || modules.length == 0) {
			modules = ModuleExports.getSharedExportModules().toArray(new String[0]);
		}
		modules = ModuleExports.getSortedModules(modules);
		return libFileSystem.getScriptStore().listModuleTypes(modules);
	}

	@Override
	public ModuleExports listModuleExports(String... modules) {
		checkClosed();
		if (modules == null || modules.length == 0) {
			modules = ModuleExports.getSharedExportModules().toArray(new String[0]);
		}
		return ModuleExportsManager.listModuleExports(this, modules);
	}

	public final Thread getOwnThread() {
		return ownThread.get();
	}

	public final void setOwnThread(Thread thread) {
		ownThread.set(thread);
	}

	public KingScriptEngine getTopWrapper() {
		return topWrapper == null ? this : topWrapper;
	}

	public void setTopWrapper(KingScriptEngine topWrapper) {
		this.topWrapper = topWrapper;
	}

	/**
	 * With listeners, drains pending enters, lets each listener await the close, then drains again
	 * to clear any entries left after the listeners ran.
	 */
	public void waitForClosed() {
		if (!listeners.isEmpty()) {
			waitLeaved();
			fireListener("fireWaitForClosed", cl -> cl.awaitForClose(getTopWrapper()));
		}
		waitLeaved();
	}

	public void fireOnClosed() {
		if (!listeners.isEmpty()) {
			fireListener("fireOnClosed", cl -> cl.onClosed(getTopWrapper()));
		}
	}

	private void fireOnEvalBegin(String scriptPath) {
		if (!listeners.isEmpty()) {
			fireListener("fireOnEvalBegin", cl -> cl.onEvalBegin(getTopWrapper(), scriptPath));
		}
	}

	private void fireOnEvalEnd(String scriptPath) {
		if (!listeners.isEmpty()) {
			fireListener("fireOnEvalEnd", cl -> cl.onEvalEnd(getTopWrapper(), scriptPath));
		}
	}

	private void fireOnEvalException(String scriptPath, Throwable e) {
		if (!listeners.isEmpty()) {
			fireListener("fireOnEvalException", cl -> cl.onEvalException(getTopWrapper(), scriptPath, e));
		}
	}

	/**
	 * Iterates over a copy, so listeners may add or remove listeners while firing. One listener's
	 * exception is logged and the rest still run.
	 */
	private void fireListener(String name, EngineListenerTrigger trigger) {
		for (EngineListener cl : new ArrayList<>(listeners)) {
			try {
				trigger.fire(cl);
			} catch (Exception e) {
				logger.error("Engine " + name + " error: " + cl, e);
			}
		}
	}

	private interface EngineListenerTrigger {
		void fire(EngineListener el);
	}

	public LevelTimeoutInterrupter getLevelControlTimeoutInterrupter() {
		return levelControlTimeoutInterrupter;
	}

	public boolean isEnableTimeout() {
		return enableTimeout;
	}

    /**
     * The script must export testPlugin as an IKSUnitTestPlugIn. registerTestMethods runs first,
     * then getTestMethods yields the method names. The outer enter keeps the engine entered across
     * the eval and all calls, and the test context is removed whatever happens.
     */
    @Override
	public KSUnitTestResult evalTest(String ts, String covPath) {
		KSUnitTestResult result = new KSUnitTestResult();
		try {
			KSUnitTestContext testContext = KSUnitTestContext.create(covPath);
			result.setCollector(testContext.getCollector());

			enter();
			try {
				this.eval(ts);

				ScriptValue export = this.getBindings().getExport();
				if (export == null) {
					throw new RuntimeException("must export { testPlugin }.");
				}
				ScriptValue hostObject = export.getMember("testPlugin");
				if (hostObject == null) {
					throw new RuntimeException("must export { testPlugin }.");
				}
				if (!(hostObject.asJavaObject() instanceof IKSUnitTestPlugIn)) {
					throw new RuntimeException("must extends AbstractKSUnitTestPlugIn.");
				}
				ScriptValue registerTestMethods = hostObject.getMember("registerTestMethods");
				registerTestMethods.executeVoid();
				ScriptValue getTestMethods = hostObject.getMember("getTestMethods");
				ScriptValue execute = getTestMethods.execute();
				Set<String> testMethods = execute.as(Set.class);

				// An empty method set returns a result with no errors; the finally blocks still
				// leave and remove the context.
				if (testMethods.isEmpty()) {
					return result;
				}

				ScriptValue beforeClass = hostObject.getMember("beforeClass");
				ScriptValue afterClass = hostObject.getMember("afterClass");
				// For each non-empty name, beforeClass runs, then the method, then afterClass in a
				// finally. An error is stored under the method's name and the loop continues.
				for (String testMemberKey : testMethods) {
					try {
						if (StringUtils.isEmpty(testMemberKey)) {
							continue;
						}
						ScriptValue testMember = hostObject.getMember(testMemberKey);
						if (testMember == null) {
							throw new RuntimeException(String.format("testMemberKey %s not found", testMemberKey));
						}
						// The current method is set on the test context for the duration of the
						// call and cleared in the finally below.
						testContext.setTestMethod(testMemberKey);

						try {
							beforeClass.execute();
							((Value) ((ScriptValueImpl) hostObject).getJsValue()).invokeMember(testMemberKey);
						} finally {
							afterClass.execute();
						}
					} catch (Throwable t) {
						if (logger.isDebugEnabled()) {
							logger.error("test error. testMemberKey:{}", testMemberKey, t);
						}
						result.getErrors().put(testMemberKey, t);
					} finally {
						testContext.setTestMethod(null);
					}
				}
			} finally {
				this.leave();
			}
		} finally {
			KSUnitTestContext.remove();
		}

		return result;
	}

}
