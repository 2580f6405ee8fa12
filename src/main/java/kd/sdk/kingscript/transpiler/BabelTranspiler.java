/*
 * Turns TypeScript into JavaScript by running Babel inside a GraalVM polyglot Context. create
 * returns an Impl that builds its Context on the first trans. It takes the Engine and the Babel
 * Source, both shared process-wide, then registers three plugin scripts and evaluates a wrapper
 * function. trans derives the path, coverage and module mode from the calling engine. It looks
 * results up in the global transpiler cache by those flags, the path and a SHA-256 of the text. On
 * a miss it transforms under a TranspilerEvalContext. Guest errors become ScriptException; any
 * other polyglot failure discards the Context so the next call rebuilds it.
 */
package kd.sdk.kingscript.transpiler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.engine.ScriptOptions;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.test.KSUnitTestContext;
import kd.sdk.kingscript.transpiler.model.ImportDeclaration;
import kd.sdk.kingscript.transpiler.plugin.AbstractBabelPlugin;
import kd.sdk.kingscript.transpiler.plugin.BabelPluginCoverPlugin;
import kd.sdk.kingscript.transpiler.plugin.CollectorImportsPlugin;
import kd.sdk.kingscript.transpiler.plugin.TransInterceptorPlugin;
import kd.sdk.kingscript.transpiler.sourcemap.SourceMap;
import kd.sdk.kingscript.util.FileUtil;
import kd.sdk.kingscript.util.ImportParser;

import org.apache.commons.lang3.StringUtils;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

/**
 * TypeScript to JavaScript with Babel (standalone webjar) and the three plugin scripts, in a plain polyglot
 * Context of its own (no host access, IO or class lookup) on one shared Engine.
 */
public abstract class BabelTranspiler implements AutoCloseable {

    private static final String BABEL_RESOURCE = "/META-INF/resources/webjars/babel__standalone/7.21.2/babel.min.js";

    /**
     * Builds the Babel options and flattens the result: {code, map (JSON text or null), metadata}.
     */
    private static final String TRANSFORM_SCRIPT = "(function (code, filename, path, sourceMaps, coverage, esm) {\n"
            + "  var plugins = [['collectImports'], ['trans_interceptor', {scriptPath: path}]];\n"
            + "  if (coverage) plugins.push(['coverage', {filename: path}]);\n"
            + "  var opts = {filename: filename, presets: [['typescript', {allExtensions: true}]], plugins: plugins,\n"
            + "    sourceMaps: sourceMaps, sourceType: esm ? 'module' : 'script', highlightCode: false,\n"
            + "    babelrc: false, configFile: false};\n"
            + "  if (path != null) opts.sourceFileName = path;\n"
            + "  var r = Babel.transform(code, opts);\n"
            + "  return {code: r.code, map: r.map ? JSON.stringify(r.map) : null, metadata: r.metadata};\n"
            + "})";

    /**
     * The static methods below synchronize on the class. They create both fields lazily and hand
     * the same instances to every Impl.
     */
    private static Engine sharedEngine;
    private static Source babelSource;

    private final ScriptOptions options;

    protected BabelTranspiler(ScriptOptions options) {
        this.options = options;
    }

    /**
     * For wrappers: takes the options of the wrapped transpiler.
     */
    protected BabelTranspiler(BabelTranspiler wrapped) {
        this(wrapped.options);
    }

    /**
     * Cheap: keeps the options; the Babel Context is created on the first trans.
     */
    public static BabelTranspiler create(ScriptOptions options) {
        return new Impl(options);
    }

    /**
     * A new, independent transpiler with the prototype's options.
     */
    public static BabelTranspiler create(BabelTranspiler prototype) {
        return new Impl(prototype.options);
    }

    /**
     * Drops (does not close) the shared Engine and the Babel Source; transpilers already running keep theirs.
     */
    public static synchronized void clearEngineCache() {
        // The next Impl to build its first Context creates a new Engine and reloads the resource;
        // Contexts built earlier keep the old Engine.
        sharedEngine = null;
        babelSource = null;
    }

    private static synchronized Engine sharedEngine() {
        if (sharedEngine == null) {
            // Turns off the warning GraalVM prints when JavaScript runs without its optimizing
            // compiler.
            sharedEngine = Engine.newBuilder().option("engine.WarnInterpreterOnly", "false").build();
        }
        return sharedEngine;
    }

    private static synchronized Source babelSource() {
        if (babelSource == null) {
            babelSource = Source.newBuilder("js", FileUtil.readResource(BABEL_RESOURCE), "babel.min.js")
                    .cached(true).buildLiteral();
        }
        return babelSource;
    }

    public abstract TransResult trans(KingScriptEngineImpl engine, String ts, boolean debuggable, boolean mappingSource);

    @Override
    public abstract void close();

    private static final class Impl extends BabelTranspiler {

        private Context context;
        private Value transform;
        private boolean closed;

        private Impl(ScriptOptions options) {
            super(options);
        }

        @Override
        public synchronized TransResult trans(KingScriptEngineImpl engine, String ts, boolean debuggable, boolean mappingSource) {
            if (closed) {
                throw new IllegalStateException("Transpiler has closed.");
            }
            // Input that is null, empty or whitespace returns unchanged with skipTrans true, and
            // no Context is built. For example, "  " comes back as "  ", and null comes back as ""
            // because TransResult replaces null code.
            if (StringUtils.isBlank(ts)) {
                return new TransResult(ts, null, null, null, true);
            }

            // The calling engine decides: pooled transpilers hold default options.
            String path = engine.getLibFileSystem().getLibFileSystemContext().getCurrentScriptPath();
            // Coverage needs Boolean.TRUE under __isUnitTest__ and a path selected for coverage;
            // any other value, including the string "true", turns it off.
            boolean coverage = Boolean.TRUE.equals(engine.getBindings().get(KSUnitTestContext.__isUnitTest__))
                    && KSUnitTestContext.isNeedCover(path);
            boolean esm = engine.getOptions().getTranslationOptions().getTargetVersion().isSupportEMS();

            // Every flag changes Babel's output, so every flag is part of the key. Example:
            // coverage off, debuggable on, mappingSource on, esm off and path "a/b.ts" give
            // "0110|a/b.ts|" followed by 64 hex digits. A null path and "" share a key.
            String key = (coverage ? "1" : "0") + (debuggable ? "1" : "0") + (mappingSource ? "1" : "0") + (esm ? "1" : "0")
                    + '|' + (path == null ? "" : path) + '|' + sha256(ts);
            // The cache is global, so the same text, path and flags return the same TransResult
            // object to any engine or thread.
            Map<String, TransResult> cache = GlobalCache.get().getTranspilerCache();
            TransResult result = cache.get(key);
            if (result == null) {
                // mappingSource with debuggable gives "both" (map object and inline comment).
                // mappingSource alone gives true (map object only). debuggable alone gives
                // "inline" (comment in the code only). Neither gives false.
                Object sourceMaps = mappingSource ? (debuggable ? "both" : Boolean.TRUE) : (debuggable ? "inline" : Boolean.FALSE);
                // The marker stays set for exactly the Babel call and is restored even if doTrans
                // throws. A throw also skips the put, so failures are never cached.
                try (TranspilerEvalContext ec = TranspilerEvalContext.setup(engine)) {
                    result = doTrans(ts, path, sourceMaps, coverage, esm, mappingSource);
                }
                cache.put(key, result);
            }
            return result;
        }

        private TransResult doTrans(String ts, String path, Object sourceMaps, boolean coverage, boolean esm, boolean mappingSource) {
            Value r;
            try {
                // Babel's filename falls back to "eval.ts" for its messages. The raw path, which
                // may be null, goes to the plugins and sourceFileName.
                r = transform().execute(ts, path == null ? "eval.ts" : path, path, sourceMaps, coverage, esm);
            } catch (PolyglotException e) {
                // A JavaScript error thrown inside Babel, such as a syntax error in the
                // TypeScript, surfaces through its message member and keeps the Context. Without a
                // string message, the polyglot message is used.
                if (e.isGuestException() && !e.isInternalError()) {
                    Value error = e.getGuestObject();
                    Value message = error != null && error.hasMembers() ? error.getMember("message") : null;
                    throw new ScriptException(message != null && message.isString() ? message.asString() : e.getMessage(), e);
                }
                // Any other failure leaves the Context in an unknown state, so it is discarded and
                // rebuilt on the next trans.
                dropContext();
                throw ScriptException.wrap(e);
            }

            String code = r.getMember("code").asString();
            SourceMap sourceMap = null;
            if (mappingSource) {
                Value map = r.getMember("map");
                // Decoding is non-strict, so a null or malformed map gives empty mappings instead
                // of failing the transpile.
                sourceMap = SourceMap.decode(map.isNull() ? null : map.asString(), false);
            }
            Value metadata = r.getMember("metadata");
            List<ImportDeclaration> imports = ImportParser.getInstance().parse(metadata.getMember("imports"));
            // Both maps come from members of the transform metadata; toLineMap turns each into
            // name-to-line entries.
            ScriptFeature feature = new ScriptFeature(toLineMap(metadata.getMember("importInternalPath")),
                    toLineMap(metadata.getMember("constructorType")));
            return new TransResult(code, sourceMap, imports, feature, false);
        }

        private static Map<String, Integer> toLineMap(Value value) {
            Map<String, Integer> map = new LinkedHashMap<>();
            // A missing or non-object member gives an empty map. Each value is read with asInt,
            // which throws for a non-integer.
            if (value != null && value.hasMembers()) {
                for (String k : value.getMemberKeys()) {
                    map.put(k, value.getMember(k).asInt());
                }
            }
            return map;
        }

        private Value transform() {
            if (transform == null) {
                Context ctx = Context.newBuilder("js").engine(sharedEngine()).build();
                try {
                    // The order is required. Babel must evaluate first so the global Babel exists,
                    // and the plugins must be registered before the wrapper runs, because the
                    // wrapper names them in its plugin list.
                    ctx.eval(babelSource());
                    Value babel = ctx.getBindings("js").getMember("Babel");
                    registerPlugin(ctx, babel, CollectorImportsPlugin.getInstance());
                    registerPlugin(ctx, babel, TransInterceptorPlugin.getInstance());
                    registerPlugin(ctx, babel, BabelPluginCoverPlugin.getInstance());
                    transform = ctx.eval(Source.newBuilder("js", TRANSFORM_SCRIPT, "transform.js").buildLiteral());
                } catch (RuntimeException e) {
                    ctx.close();
                    throw e;
                }
                // context is set only after every step has succeeded.
                context = ctx;
            }
            return transform;
        }

        private static void registerPlugin(Context ctx, Value babel, AbstractBabelPlugin plugin) {
            // The plugin script evaluates to its factory function; the source name "<name>.js"
            // shows up in guest stack traces.
            Value factory = ctx.eval(Source.newBuilder("js", plugin.getScript(), plugin.getName() + ".js").buildLiteral());
            babel.invokeMember("registerPlugin", plugin.getName(), factory);
        }

        private void dropContext() {
            // The fields are cleared before closing, so even if close throws, the next trans
            // builds a fresh Context.
            Context ctx = context;
            context = null;
            transform = null;
            if (ctx != null) {
                try {
                    // close(true) also cancels anything still executing in the Context.
                    ctx.close(true);
                } catch (RuntimeException ignored) {
                    // the context is given up anyway
                }
            }
        }

        @Override
        public synchronized void close() {
            // Closing twice is harmless; after close, trans throws IllegalStateException.
            if (!closed) {
                closed = true;
                dropContext();
            }
        }
    }

    private static String sha256(String text) {
        try {
            // Writes lowercase hex, two digits per byte, 64 characters in all. The mask removes
            // sign extension: byte -1 shifted right is -1, and & 0xf gives 15, which is 'f'.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
