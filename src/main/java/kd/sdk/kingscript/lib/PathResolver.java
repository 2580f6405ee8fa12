/*
 * Matching is pure string work on the path after at most one leading slash is removed. The module
 * set only supplies candidates, and the result pairs a module name with the remainder, neither of
 * them null.
 */
package kd.sdk.kingscript.lib;

import java.util.Set;

/**
 * Splits a requested path into module name and module-relative path.
 */
public class PathResolver {

    /**
     * The module name, <code>""</code> when none.
     */
    public final String moduleName;

    /**
     * The path inside the module (the whole path when no module matched).
     */
    public final String scriptPath;

    private PathResolver(String moduleName, String scriptPath) {
        this.moduleName = moduleName;
        this.scriptPath = scriptPath;
    }

    /**
     * The longest known name or alias at a <code>/</code> boundary wins; else a path starting with
     * <code>@</code> takes its first two segments (modules the store discovers); else there is no
     * module. <code>/@scope/module/path</code> gives (<code>@scope/module</code>, <code>path</code>),
     * <code>/sub/c</code> gives (<code>""</code>, <code>sub/c</code>).
     */
    public static PathResolver resolve(String path, Set<String> moduleNamesWithAlias) {
        // A null path is treated as empty and yields an empty module name and an empty script
        // path.
        String p = path == null ? "" : path;
        if (p.startsWith("/")) {
            p = p.substring(1);
        }
        String best = null;
        if (moduleNamesWithAlias != null) {
            for (String name : moduleNamesWithAlias) {
                // Names no longer than the current best are skipped before testing, since only a
                // longer match may replace it. With {@a, @a/b}, /@a/b/c.ts resolves to @a/b and
                // c.ts whatever the set order.
                if (name == null || name.isEmpty() || (best != null && name.length() <= best.length())) {
                    continue;
                }
                // The boundary test keeps name lib from matching library/x.
                if (p.startsWith(name) && (p.length() == name.length() || p.charAt(name.length()) == '/')) {
                    best = name;
                }
            }
        }
        if (best != null) {
            return new PathResolver(best, rest(p, best.length()));
        }
        if (p.startsWith("@")) {
            int first = p.indexOf('/');
            if (first == -1) {
                return new PathResolver(p, "");
            }
            int second = p.indexOf('/', first + 1);
            if (second == -1) {
                return new PathResolver(p, "");
            }
            // @x gives (@x, empty), @x/y gives (@x/y, empty), and @x/y/z/w gives (@x/y, z/w).
            return new PathResolver(p.substring(0, second), p.substring(second + 1));
        }
        return new PathResolver("", p);
    }

    private static String rest(String p, int nameLength) {
        // Skips the separating slash: lib/a gives a, and lib alone gives an empty path.
        return p.length() > nameLength ? p.substring(nameLength + 1) : "";
    }

    @Override
    public String toString() {
        return "PathResolver{moduleName=" + moduleName + ", scriptPath=" + scriptPath + '}';
    }
}
