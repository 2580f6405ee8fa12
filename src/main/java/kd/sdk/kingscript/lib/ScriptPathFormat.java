/*
 * Normalizes separators first, then optionally rewrites absolute local paths into module-name
 * form, and last drops a leading slash. Relative store paths therefore pass through with only
 * separator cleanup.
 */
package kd.sdk.kingscript.lib;

import java.util.Collection;

/**
 * The formatted path: the key of caches, versions and module records. Pure and idempotent:
 * <code>\</code> becomes <code>/</code>, <code>//</code> collapses, the leading <code>/</code>
 * goes, extensions and an <code>accountId#</code> prefix stay.
 */
public class ScriptPathFormat {

    private ScriptPathFormat() {
    }

    public static String format(String path) {
        return format(path, null);
    }

    /**
     * Also maps a path under the absolute local root of a store module to the module name
     * (<code>/x/script_modules/@a/b/index.js</code> gives <code>@a/b/index.js</code>).
     */
    public static String format(String path, Collection<LibModule> libModules) {
        if (path == null) {
            return null;
        }
        String p = path.replace('\\', '/');
        while (p.contains("//")) {
            p = p.replace("//", "/");
        }
        // Only absolute paths, starting with a slash or a drive letter, are compared with local
        // roots. Those roots went through normalizeRoot, so they share this slash-collapsed form.
        // The first matching module in the collection's iteration order wins.
        if (libModules != null && (p.startsWith("/") || (p.length() > 2 && p.charAt(1) == ':'))) {
            for (LibModule module : libModules) {
                if (module instanceof LibModuleOfStore && ((LibModuleOfStore) module).isLocalRoot()) {
                    String root = ((LibModuleOfStore) module).getStoreRootPath();
                    if (p.startsWith(root) && (p.length() == root.length() || p.charAt(root.length()) == '/')) {
                        p = module.getName() + p.substring(root.length());
                        break;
                    }
                }
            }
        }
        // After collapsing, at most one leading slash remains, so one removal suffices.
        return p.startsWith("/") ? p.substring(1) : p;
    }
}
