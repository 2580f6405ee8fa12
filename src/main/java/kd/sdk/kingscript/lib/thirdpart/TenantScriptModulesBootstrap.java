/*
 * Resets the local cache root at startup so each run begins with an empty script_modules_cache. If
 * a root already exists, it is renamed aside and the renamed tree is deleted through ThreadPools,
 * or it is deleted in place when the rename fails. An empty root is then recreated.
 */
package kd.sdk.kingscript.lib.thirdpart;

import java.io.File;

import kd.bos.threads.ThreadPools;

/**
 * 启动时初始化本地缓存根目录：
* 将已有的 script_modules_cache 目录重命名为 script_modules_cache_gc_<timestamp> 后异步删除，并重建空的缓存根目录
 */
public final class TenantScriptModulesBootstrap {

    private TenantScriptModulesBootstrap() {}

    public static void init() {
        File cacheRoot = new File(CachePaths.getLocalCacheRootDir());

        if (!cacheRoot.exists()) {
            if (!cacheRoot.mkdirs()) {
                throw new RuntimeException("Create local cache root failed: " + cacheRoot.getAbsolutePath());
            }
            return;
        }

        // The root path is relative, so getParentFile() returns null and the new File uses the
        // child name alone. The result is script_modules_cache_gc_<millis> beside it in the
        // working directory.
        File oldRoot = new File(cacheRoot.getParentFile(), cacheRoot.getName() + "_gc_" + System.currentTimeMillis());
        boolean renamed = cacheRoot.renameTo(oldRoot);
        if (!renamed) {
            // If the rename fails, the old content is deleted right here before the root is
            // recreated.
            ScriptModulesFileUtils.deleteQuietly(cacheRoot);
        }

        if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
            throw new RuntimeException("Create local cache root failed: " + cacheRoot.getAbsolutePath());
        }

        // Background deletion is only used when the rename worked, since otherwise the directory
        // was already deleted above.
        if (renamed) {
            ThreadPools.executeOnce(
                "ScriptModulesFileUtils::deleteQuietly",
                () -> ScriptModulesFileUtils.deleteQuietly(oldRoot));
        }
    }
}
