/*
 * Caches ES module records so that repeated imports reuse a parsed module until its script
 * changes. resolveImport works from the import side: it checks the shared module map in
 * GlobalCache and asks the library file system whether the script was updated. loadModule works
 * from the load side: it keys records by the normalised path and evicts a record when the
 * versioned source name for that path changes. Both methods share maps held in GlobalCache.
 */
package kd.sdk.kingscript.lib.version;

import com.oracle.truffle.api.source.Source;
import com.oracle.truffle.js.runtime.objects.JSModuleData;
import com.oracle.truffle.js.runtime.objects.JSModuleLoader;
import com.oracle.truffle.js.runtime.objects.JSModuleRecord;

import java.util.Map;
import java.util.function.Supplier;

import kd.sdk.kingscript.engine.EvalContext;
import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.ScriptPathFormat;
import kd.sdk.kingscript.test.KSUnitTestContext;

/**
 * 按版本加载与缓存 ES 模块。
 */
public final class VersionedModuleLoader {

    /**
     * 解析导入的模块：已缓存且脚本未更新时复用缓存，否则通过 importResolver 重新获取并缓存。
     * @param canonicalPath script 路径
     * @param importResolver 默认的模块获取机制
     * @return 该路径对应的模块
     */
    public static JSModuleRecord resolveImport(String canonicalPath, Supplier<JSModuleRecord> importResolver) {
        Map<String, JSModuleRecord> moduleMap = GlobalCache.get().getESModuleMap();
        // 测试用例需要覆盖时使用单独的缓存键
        boolean needCover = KSUnitTestContext.isNeedCover(canonicalPath);
        String cacheKey = canonicalPath;
        if(needCover){
            // The prefix keeps records loaded for coverage runs apart from normal ones, so neither
            // kind is served in place of the other.
            cacheKey = "1#" + canonicalPath;
        }
        JSModuleRecord imported = moduleMap.get(cacheKey);
        if (imported != null) {
            // The import is recorded even when the cached record turns out to be stale; the fresh
            // path below records it again.
            EvalContext.get().addImported(canonicalPath);
            String scriptPath = imported.getSource().getPath();
            LibFileSystem libFileSystem = KingScriptEngine.getCurrent().unwrap(KingScriptEngineImpl.class).getLibFileSystem();
            if (!libFileSystem.hasUpdated(scriptPath)) {
                return imported;
            }
        }
        // Reached when nothing is cached or the cached script was updated. The new record replaces
        // any stale entry under the same key.
        imported = importResolver.get();
        moduleMap.put(cacheKey, imported);
        EvalContext.get().addImported(canonicalPath);
        return imported;
    }

    /**
     * loading es module
     * 以规整路径缓存模块；带版本的名称变化时移除旧缓存，使模块重新创建。
     *
     * @param source module source
     * @return the module record cached under the canonical path
     */
    public static JSModuleRecord loadModule(Source source, Map<String, JSModuleRecord> moduleMap, JSModuleData moduleData, JSModuleLoader moduleLoader) {
        if (!source.isCached()) {
            // Uncached sources get a fresh record that is never stored, so each load of such a
            // source builds a new module.
            return new JSModuleRecord(moduleData, moduleLoader);
        }
        // The source name carries the version, while the path, once normalised, identifies the
        // script across versions.
        String newVersionPath = source.getName();
        String canonicalPath = ScriptPathFormat.format(source.getPath());

        Map<String, String> esModuleLastVersionedPathMap = GlobalCache.get().getESModuleLastVersionedPathMap();
        // Locking on the Source keeps the read, compare and update of the last versioned name
        // consistent for concurrent loads of the same source.
        synchronized (source) {
            String oldVersionPath = esModuleLastVersionedPathMap.get(canonicalPath);
            if (oldVersionPath == null) {
                esModuleLastVersionedPathMap.put(canonicalPath, newVersionPath);
            } else if (!oldVersionPath.equals(newVersionPath)) {
                // For example, if the path was last loaded under name N1 and now arrives as N2,
                // the old record is removed, N2 is remembered, and computeIfAbsent below builds a
                // new record.
                moduleMap.remove(canonicalPath); // remove not update
                esModuleLastVersionedPathMap.put(canonicalPath, newVersionPath);
            }
        }
        return moduleMap.computeIfAbsent(canonicalPath, (k) -> new JSModuleRecord(moduleData, moduleLoader));
    }

}
