/*
 * Replaces a realm's stock ES module loader, so module evaluation and import resolution go through
 * VersionedModuleLoader. Every call is bracketed by the LibFileSystem's enter/leave hooks. An
 * import is looked up in three places in turn: by the referrer's specifier (links), by cache key
 * within the running eval (evalRecords), and across evals through VersionedModuleLoader, under the
 * canonical path plus this loader's suffix. Relative specifiers are first rewritten against the
 * script the lib file system served for the referrer, which loadServed remembers in servedPaths.
 * The links map grows with each new referrer and is pruned by reachability once it reaches
 * pruneAt.
 */
package kd.sdk.kingscript.lib.version;

import com.oracle.js.parser.ir.Module;
import com.oracle.truffle.api.TruffleFile;
import com.oracle.truffle.api.source.Source;
import com.oracle.truffle.js.runtime.JSRealm;
import com.oracle.truffle.js.runtime.objects.DefaultESModuleLoader;
import com.oracle.truffle.js.runtime.objects.JSModuleData;
import com.oracle.truffle.js.runtime.objects.JSModuleRecord;
import com.oracle.truffle.js.runtime.objects.ScriptOrModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.sdk.kingscript.engine.EvalContext;
import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.ScriptPathFormat;
import kd.sdk.kingscript.test.KSUnitTestContext;

/**
 * The ES module loader of one engine (one realm): top-level module evals and imports go through
 * {@link VersionedModuleLoader}, between the load/resolve hooks of the engine's LibFileSystem.
 */
public class VersionedESModuleLoader extends DefaultESModuleLoader {

    /**
     * Numbers loaders across the JVM: the third loader built gets the suffix #loader-3, so
     * /lib/a.js is cached under /lib/a.js#loader-3.
     */
    private static final AtomicInteger seq = new AtomicInteger();

    private final LibFileSystem libFileSystem;

    // Appended to the canonical path: the JVM-wide module cache never hands a record to another
    // realm.
    private final String cacheKeySuffix;

    // GraalJS resolves a module's requests several times (link, exports, body) and needs the same
    // record each time, but hasUpdated is true on every call for an extension-less import (never
    // cached under its request key). So each referrer keeps the records it got, for its life, and
    // one eval resolves a path once (an import cycle closes on the same record).
    private final Map<ScriptOrModule, Links> links = new IdentityHashMap<>();
    /**
     * The records each eval has resolved so far, keyed by cache key. The weak keys let an
     * EvalContext's entries go once nothing else references that context.
     */
    private final Map<EvalContext, Map<String, JSModuleRecord>> evalRecords = new WeakHashMap<>();
    // The script path the lib file system served for a module's path (a package or folder name gives its index file).
    private final Map<String, String> servedPaths = new HashMap<>();
    /**
     * The size of links that triggers prune. After a prune it becomes twice the number of
     * survivors, never below 256: 300 survivors give 600, 50 survivors give 256.
     */
    private int pruneAt = 256;

    /**
     * The records one referrer got, keyed by specifier. The eval that resolved them is held
     * weakly, so prune can tell a running eval from a finished one without keeping the eval alive.
     */
    private static final class Links {
        final WeakReference<EvalContext> eval;
        final Map<String, JSModuleRecord> records = new HashMap<>(4);

        Links(EvalContext eval) {
            this.eval = new WeakReference<>(eval);
        }
    }

    public VersionedESModuleLoader(JSRealm realm, LibFileSystem libFileSystem) {
        super(realm);
        this.libFileSystem = libFileSystem;
        // Every loader gets a distinct suffix, so its cache keys never collide with another
        // realm's.
        this.cacheKeySuffix = "#loader-" + seq.incrementAndGet();
    }

    /**
     * Sets a new loader into the realm (JSRealm has no setter; its getter creates the stock loader
     * only while the field is null).
     */
    public static void install(JSRealm realm, LibFileSystem libFileSystem) {
        // The JVM-wide module cache is keyed per engine: drop what closed engines left there.
        GlobalCache.get().getESModuleMap().values().removeIf(record -> record.getModuleLoader() instanceof VersionedESModuleLoader
                && ((VersionedESModuleLoader) record.getModuleLoader()).isEngineClosed());
        try {
            // A missing field or denied access ends in IllegalStateException, and the new loader
            // is not set.
            Field field = JSRealm.class.getDeclaredField("moduleLoader");
            field.setAccessible(true);
            field.set(realm, new VersionedESModuleLoader(realm, libFileSystem));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot install the module loader", e);
        }
    }

    private boolean isEngineClosed() {
        // The realm's embedder data is taken as the owning engine. Anything that is not a
        // KingScriptEngine counts as open, so its records stay in the global cache.
        Object engine = realm.getEmbedderData();
        return engine instanceof KingScriptEngine && ((KingScriptEngine) engine).isClosed();
    }

    @Override
    public JSModuleRecord loadModule(Source source, JSModuleData moduleData) {
        // The leave hook sits in finally, so every enter is matched even when loading throws.
        libFileSystem.enterLoadModule(source, moduleData);
        try {
            // A cached source without a path (top-level sources are built from text and URI) keeps
            // the stock rule: keyed by its name, which carries version and content hash.
            if (!source.isCached() || source.getPath() != null) {
                return VersionedModuleLoader.loadModule(source, moduleMap, moduleData, this);
            }
            return super.loadModule(source, moduleData);
        } finally {
            libFileSystem.leaveLoadModule(source, moduleData);
        }
    }

    @Override
    public JSModuleRecord resolveImportedModule(ScriptOrModule referrer, Module.ModuleRequest moduleRequest) {
        // The same bracketing as loadModule: the leave hook always runs.
        libFileSystem.enterResolveImportedModule(referrer, moduleRequest);
        try {
            // The stock resolution computes the canonical path and calls loadModuleFromUrl below.
            return super.resolveImportedModule(referrer, resolveRelative(referrer, moduleRequest));
        } finally {
            libFileSystem.leaveResolveImportedModule(referrer, moduleRequest);
        }
    }

    @Override
    protected JSModuleRecord loadModuleFromUrl(ScriptOrModule referrer, Module.ModuleRequest moduleRequest,
                                               TruffleFile moduleFile, String canonicalPath) throws IOException {
        // Outside an eval (a dynamic import() run later from a callback) there is no EvalContext
        // for VersionedModuleLoader to record into: stock behaviour.
        EvalContext evalContext = EvalContext.get();
        if (evalContext == null) {
            return super.loadModuleFromUrl(referrer, moduleRequest, moduleFile, canonicalPath);
        }
        // A referrer that asks again for a specifier it already resolved gets the identical record
        // back, without a second resolution.
        Links resolved = referrer == null ? null : links.get(referrer);
        JSModuleRecord record = resolved == null ? null : resolved.records.get(moduleRequest.getSpecifier());
        if (record != null) {
            return record;
        }
        // Within one eval, all referrers that import the same canonical path share one record.
        // This is how an import cycle closes on itself.
        String cacheKey = canonicalPath + cacheKeySuffix;
        Map<String, JSModuleRecord> resolvedInEval = evalRecords.computeIfAbsent(evalContext, k -> new HashMap<>());
        record = resolvedInEval.get(cacheKey);
        if (record == null) {
            // Only a path new to this eval goes on to resolveImport.
            record = resolveImport(referrer, moduleRequest, moduleFile, canonicalPath, cacheKey);
            resolvedInEval.put(cacheKey, record);
        }
        // With a null referrer the record is kept only per eval, because links is keyed by
        // referrer identity.
        if (referrer != null) {
            if (resolved == null) {
                // Pruning happens only when a new referrer is added, never on a cache hit.
                if (links.size() >= pruneAt) {
                    prune();
                }
                resolved = new Links(evalContext);
                links.put(referrer, resolved);
            }
            resolved.records.put(moduleRequest.getSpecifier(), record);
        }
        return record;
    }

    private JSModuleRecord resolveImport(ScriptOrModule referrer, Module.ModuleRequest moduleRequest,
                                         TruffleFile moduleFile, String canonicalPath, String cacheKey) throws IOException {
        // A script covered by a unit test (coverage prefixes have no leading '/') gets a fresh,
        // uncached record per eval: its body, with __cov__.init and the top-level hits, runs into
        // the current test's collector, and no covered record is shared with other evals.
        if (KSUnitTestContext.isNeedCover(ScriptPathFormat.format(canonicalPath))) {
            // Removing the stock map's entry makes super build the module again instead of
            // returning a record left from an earlier eval.
            moduleMap.remove(canonicalPath);
            EvalContext.get().addImported(cacheKey);
            return loadServed(referrer, moduleRequest, moduleFile, canonicalPath);
        }
        try {
            // The supplier is handed to VersionedModuleLoader under cacheKey. A supplier cannot
            // throw a checked IOException, so it is wrapped here and unwrapped in the catch below;
            // callers see the original exception.
            return VersionedModuleLoader.resolveImport(cacheKey, () -> {
                // Otherwise the stock loader hands back its own old record.
                moduleMap.remove(canonicalPath);
                try {
                    return loadServed(referrer, moduleRequest, moduleFile, canonicalPath);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * Loads the module's file and remembers the script the lib file system served for its path.
     */
    private JSModuleRecord loadServed(ScriptOrModule referrer, Module.ModuleRequest moduleRequest,
                                      TruffleFile moduleFile, String canonicalPath) throws IOException {
        // The last-loaded path is read right after super loads this module. resolveRelative later
        // uses it as the base for this module's relative imports.
        JSModuleRecord record = super.loadModuleFromUrl(referrer, moduleRequest, moduleFile, canonicalPath);
        servedPaths.put(canonicalPath, libFileSystem.getLibFileSystemContext().getLastLoadFullPath());
        return record;
    }

    /**
     * Keeps the links of the referrers that can still resolve again: those of an eval still
     * running, the records this loader's maps hold, and whatever their links reach.
     */
    private void prune() {
        // An identity set, so records are compared as objects and not by equals.
        Set<ScriptOrModule> live = Collections.newSetFromMap(new IdentityHashMap<>());
        // The roots are the records still in the stock module map and, below, the records in the
        // JVM-wide cache that this loader built.
        Deque<ScriptOrModule> pending = new ArrayDeque<>(moduleMap.values());
        for (JSModuleRecord record : GlobalCache.get().getESModuleMap().values()) {
            if (record.getModuleLoader() == this) {
                pending.add(record);
            }
        }
        // Referrers whose eval has not yet been collected are roots too.
        for (Map.Entry<ScriptOrModule, Links> entry : links.entrySet()) {
            if (entry.getValue().eval.get() != null) {
                pending.add(entry.getKey());
            }
        }
        // The walk follows links from the roots. Because live.add returns false for a module
        // already seen, import cycles end the walk instead of looping.
        while (!pending.isEmpty()) {
            ScriptOrModule module = pending.pop();
            Links resolved = links.get(module);
            if (live.add(module) && resolved != null) {
                pending.addAll(resolved.records.values());
            }
        }
        // Only the links of unreached referrers are dropped; the records themselves are not
        // touched.
        links.keySet().retainAll(live);
        pruneAt = Math.max(256, links.size() * 2);
    }

    /**
     * A relative specifier is resolved against the script the referrer was loaded from: a top-level
     * script's scheme-less URI (such as {@code @demo/app/x/a.ts}), or the script the lib file system
     * served for an imported module's path (its index file when imported by a package or folder
     * name): {@code ./b} becomes {@code @demo/app/x/b}, which LibFileSystem resolves by module name.
     * Other requests stay as they are (stock sibling resolution).
     */
    private Module.ModuleRequest resolveRelative(ScriptOrModule referrer, Module.ModuleRequest moduleRequest) {
        String specifier = moduleRequest.getSpecifier();
        // Bare or absolute specifiers, and referrers without a source, go through stock resolution
        // unchanged.
        if (referrer == null || referrer.getSource() == null
                || !(specifier.startsWith("./") || specifier.startsWith("../"))) {
            return moduleRequest;
        }
        Source source = referrer.getSource();
        URI uri = source.getURI();
        // A source with a path looks up the script served for that path, and finds nothing if it
        // was never loaded through loadServed. A source without a path uses its URI's path, but
        // only when the URI has no scheme.
        String base = source.getPath() != null ? servedPaths.get(source.getPath())
                : uri == null || uri.getScheme() != null ? null : uri.getPath();
        if (base == null) {
            return moduleRequest;
        }
        // Import assertions are carried over into the rewritten request.
        return Module.ModuleRequest.create(resolve(base, specifier), moduleRequest.getAssertions());
    }

    private static String resolve(String basePath, String specifier) {
        Deque<String> segments = new ArrayDeque<>();
        int slash = basePath.lastIndexOf('/');
        // A base without a slash has an empty folder. The empty segment this produces at the front
        // is skipped by the loop.
        String folder = slash < 0 ? "" : basePath.substring(0, slash);
        for (String part : (folder + "/" + specifier).split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                segments.pollLast();
            } else {
                segments.addLast(part);
            }
        }
        return (basePath.startsWith("/") ? "/" : "") + String.join("/", segments);
    }
}
