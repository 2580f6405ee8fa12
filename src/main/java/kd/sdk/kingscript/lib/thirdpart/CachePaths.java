/*
 * Fixes the relative directory layout for per-tenant caches. There is a template directory
 * script_modules and a cache root script_modules_cache. Under the root, each TenantAccountKey gets
 * a subdirectory named by toCacheId() that holds its own script_modules copy, and all paths
 * resolve against the working directory.
 */
package kd.sdk.kingscript.lib.thirdpart;

import java.io.File;

/**
 * 描述：本地缓存与基础模板目录的路径约定。
 * <p>
 * - 提供基础目录（script_modules）和本地缓存根目录（script_modules_cache）的约定路径；
 * - 按 tenantId+accountId 定位各自的缓存目录。
 */
public final class CachePaths {


    private CachePaths() {}

    /** 基础模板目录：script_modules（相对于当前工作目录） */
    public static String getBaseScriptModulesDir() {
        return "script_modules";
    }

    /** 本地缓存根目录：script_modules_cache（相对于当前工作目录） */
    public static String getLocalCacheRootDir() {
        return "script_modules_cache";
    }

    /** 获取某个tenantId和accountId唯一定位的缓存根目录 */
    public static File getCacheRootDir(TenantAccountKey key) {
        return new File(getLocalCacheRootDir(), key.toCacheId());
    }

    /** 获取某个tenantId和accountId唯一定位的工作目录 */
    public static File getScriptModulesDir(TenantAccountKey key) {
        // For a key whose cache id is c, the result is script_modules_cache/c/script_modules, the
        // directory that TenantAccountScriptModulesManager builds and returns.
        return new File(getCacheRootDir(key), getBaseScriptModulesDir());
    }
}
