/*
 * A single shared instance holds process-wide caches keyed by string: transpile results, library
 * file channels, stored script info, ES module records and a versioned-path map. Getters hand out
 * the live maps, so callers read and write them directly. clearAllCache empties most of these and
 * also clears engine and transpiler caches held elsewhere.
 */
package kd.sdk.kingscript.engine;

import com.oracle.truffle.js.runtime.objects.JSModuleRecord;
import com.oracle.truffle.js.runtime.util.LRUCache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.lib.ByteSeekableByteChannel;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.transpiler.BabelTranspiler;
import kd.sdk.kingscript.transpiler.TransResult;

import org.slf4j.Logger;

/**
 * 各种全局缓存.
 *
 */
public final class GlobalCache {
    private static final Logger logger = Logs.getLogger();

    private static final GlobalCache INSTANCE = new GlobalCache();

    public static GlobalCache get() {
        return INSTANCE;
    }

    // 代码转换缓存, 值: 转换后代码
    private final Map<String, TransResult> transpilerCache;

    // 库(pkg)文件代码缓存
    private final Map<String, ByteSeekableByteChannel> libFileSystemCache;

    // 脚本文件缓存
    private final Map<String, ScriptInfo> storeFileCache;

    // ES Module 缓存
    private final Map<String, JSModuleRecord> esModuleMap;

    // ES Module 带版本号路径映射
    private Map<String, String> esModuleLastVersionedPathMap;

    private GlobalCache() {
        // These three maps each keep at most 4096 entries in LRU order; the synchronized wrapper
        // makes single calls atomic, but iterating them still needs a lock on the map itself.
        transpilerCache = Collections.synchronizedMap(new LRUCache<>(4096));
        libFileSystemCache = Collections.synchronizedMap(new LRUCache<>(4096));
        storeFileCache = Collections.synchronizedMap(new LRUCache<>(4096));
        // The two module maps have no size bound and rely on ConcurrentHashMap for thread safety.
        esModuleMap = new ConcurrentHashMap<>();
        esModuleLastVersionedPathMap = new ConcurrentHashMap<>();
    }

    public Map<String, TransResult> getTranspilerCache() {
        return transpilerCache;
    }

    public Map<String, ByteSeekableByteChannel> getLibFileSystemCache() {
        return libFileSystemCache;
    }

    public Map<String, ScriptInfo> getStoreFileCache() {
        return storeFileCache;
    }

    public Map<String, JSModuleRecord> getESModuleMap() {
        return esModuleMap;
    }

    public Map<String, String> getESModuleLastVersionedPathMap() {
        return esModuleLastVersionedPathMap;
    }

    /**
     * The versioned-path map is not cleared here; the version manager is only cleared when it uses
     * a local memory store.
     */
    public void clearAllCache() {
        transpilerCache.clear();
        libFileSystemCache.clear();
        ScriptVersionManager.clearAllIfLocalMemoryStore();
        storeFileCache.clear();
        esModuleMap.clear();

        InternalEngineFactory.clearEngineCache();
        BabelTranspiler.clearEngineCache();
    }

    /**
     * Clears only the module records; transpile, file and versioned-path caches keep their
     * entries.
     */
    public void clearEsModuleCache() {
        esModuleMap.clear();
    }

    /**
     * Sizes are read one map at a time, so under concurrent use the counts are not a single
     * snapshot.
     */
    public void log() {
        StringBuilder msg = new StringBuilder(1024);
        msg.append("\n----GlobalCache----");
        msg.append("\ntranspiler:    ").append(transpilerCache.size());
        msg.append("\nlibFileSystem: ").append(libFileSystemCache.size());
        msg.append("\nstoreFile:     ").append(storeFileCache.size());
        msg.append("\nmodule:        ").append(esModuleMap.size());
        msg.append("\nmoduleVersion: ").append(esModuleLastVersionedPathMap.size());
        msg.append("\n---------------------------");
        logger.info(msg.toString());
    }
}
