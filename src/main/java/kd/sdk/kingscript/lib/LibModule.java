/*
 * Defines what is asked of a library: its name, a mapping from module-relative candidates to store
 * lookupPaths, and the reverse mapping from a lookupPath to the logical script path. Two factories
 * build the store-backed and in-memory implementations.
 */
package kd.sdk.kingscript.lib;

import java.util.Map;

import kd.sdk.kingscript.util.Tuple;

/**
 * A library of scripts reachable by module name.
 * <p>
 * Three path notions: a candidate is module-relative (<code>dir/b.ts</code>); a lookupPath is the
 * key the script store loads; a script path is the logical <code>&lt;name&gt;/&lt;rel&gt;</code>
 * used for Source URIs, names, cache and version keys.
 */
public interface LibModule {

    /**
     * A module over a store path (<code>@scope/mod</code>) or an absolute local directory; the
     * script store is set later by the lib file system.
     */
    static LibModule ofStore(String storeRootPath) {
        // No store is attached yet, so until one is set this module's lookups return null and its
        // package.json cannot be read.
        return new LibModuleOfStore(storeRootPath, null);
    }

    static LibModule ofMemory(String name, Map<String, String> sources) {
        // The map is copied, so later changes to sources do not reach the module.
        return new LibModuleOfMemory(name, sources);
    }

    String getName();

    void setName(String name);

    boolean isDevMode();

    /**
     * @param scriptPath a candidate path
     * @return the lookupPath, or null when the module does not hold it
     */
    String tryLookupPath(String scriptPath);

    /**
     * @return the index of the first candidate found and its lookupPath, or null
     */
    Tuple<Integer, String> tryLookupPaths(String... scriptPaths);

    /**
     * @return the script path of a lookupPath of this module
     */
    String getScriptPath(String lookupPath);
}
