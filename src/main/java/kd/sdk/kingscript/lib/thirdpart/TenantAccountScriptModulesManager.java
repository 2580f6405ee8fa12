/*
 * Maintains one script_modules working directory per tenant-account key under the local cache
 * root. A lookup returns the existing directory or, if it is missing, rebuilds it while holding
 * that key's lock. A rebuild copies the base template into a uniquely named build directory,
 * merges third-party SDK data into the copy, then moves it to the key's final path. Eviction
 * deletes the key's directory under the same lock, so the next lookup rebuilds it.
 */
package kd.sdk.kingscript.lib.thirdpart;

import java.io.File;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 负责按 tenantId+accountId 维度，
* 在本地目录构建 script_modules 缓存（基于 script_modules 模板 + ThirdpartSdkMergeExecutor 合入结果）， 并在必要时触发重建/清理。
 */
public class TenantAccountScriptModulesManager {

    private static final Log log = LogFactory.getLog(TenantAccountScriptModulesManager.class);

    /* 分段锁：缓解并发构建同一 key 时的竞争与重复重建。 */
    private static final int LOCK_STRIPE_COUNT = 64;
    /**
     * A key always maps to the same lock. Distinct keys can share one of the 64 stripes and then
     * wait on each other.
     */
    private static final Object[] LOCK_STRIPES = new Object[LOCK_STRIPE_COUNT];
    static {
        for (int i = 0; i < LOCK_STRIPE_COUNT; i++) {
            LOCK_STRIPES[i] = new Object();
        }
    }

    private static Object getLock(TenantAccountKey key) {
        // Masking clears the sign bit so the index is never negative: a hashCode of -1 becomes
        // 2147483647, and 2147483647 % 64 = 63.
        return LOCK_STRIPES[(key.hashCode() & 0x7fffffff) % LOCK_STRIPE_COUNT];
    }

    /**
     * 获取可用的 script_modules 工作目录（必要时触发重建）。
     */
    public File getOrBuildScriptModulesDir(TenantAccountKey key) {
        // The check and the rebuild run under one lock, so concurrent callers for a key rebuild
        // only once, and later ones find the finished directory.
        synchronized (getLock(key)) {
            File scriptModulesDir = CachePaths.getScriptModulesDir(key);
            if (scriptModulesDir.exists() && scriptModulesDir.isDirectory()) {
                return scriptModulesDir;
            }

            rebuild(key);
            return CachePaths.getScriptModulesDir(key);
        }
    }

    public void evictCache(TenantAccountKey key) {
        // Holding the key's lock means a delete never overlaps a rebuild of the same key within
        // this JVM.
        synchronized (getLock(key)) {
            File root = CachePaths.getCacheRootDir(key);
            ScriptModulesFileUtils.deleteQuietly(root);
        }
    }

    /**
     * 基于基础模板目录重建某 key 的缓存目录。
     */
    private void rebuild(TenantAccountKey key) {
        File baseDir = new File(CachePaths.getBaseScriptModulesDir());
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            throw new IllegalStateException("Base script_modules dir invalid: " + baseDir.getAbsolutePath());
        }

        File cacheRoot = new File(CachePaths.getLocalCacheRootDir());
        if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
            throw new RuntimeException("Create cache root failed: " + cacheRoot.getAbsolutePath());
        }

        // A random suffix keeps parallel builds apart, and a partial build never appears at the
        // final path. The build directory sits under the cache root, which the bootstrap clears at
        // startup.
        File buildRoot = new File(cacheRoot, ".build_" + key.toCacheId() + "_" + UUID.randomUUID().toString().replace("-", ""));
        File buildScriptModulesDir = new File(buildRoot, "script_modules");
        File finalRoot = CachePaths.getCacheRootDir(key);

        try {
            ScriptModulesFileUtils.copyDirectory(baseDir.toPath(), buildScriptModulesDir.toPath());
            log.info("script lib merge has not been executed in this JVM, start merging");
            ThirdpartSdkMergeExecutor.mergeFromDbToScriptModulesDir(buildScriptModulesDir);
            log.info("script lib merge finished, merged flag set to true");
            // The directory is moved into place only after the copy and the merge both succeed.
            ScriptModulesFileUtils.moveReplace(buildRoot, finalRoot);
        } catch (Exception e) {
            // Any failure deletes the build directory and rethrows with the key in the message.
            ScriptModulesFileUtils.deleteQuietly(buildRoot);
            throw new RuntimeException("Rebuild script_modules cache failed, key=" + key, e);
        }
    }
}
