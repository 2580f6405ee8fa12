/*
 * Serves scripts from a map fixed at construction. Keys are normalized by the same helper on
 * insert and on every lookup, so \a.ts, /a.ts and a.ts all name one entry. Lookups return keys
 * unchanged, which is why lookupPath and script path coincide.
 */
package kd.sdk.kingscript.lib;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A library held in memory: key (module-relative path, no leading <code>/</code>) to source. Its
 * lookupPaths and script paths are the keys themselves.
 */
public class LibModuleOfMemory extends AbstractLibModule {

    private final Map<String, String> sources;

    public LibModuleOfMemory(String name, Map<String, String> sources) {
        this.name = name == null ? "" : name;
        Map<String, String> copy = new LinkedHashMap<>();
        if (sources != null) {
            sources.forEach((k, v) -> {
                if (k != null) {
                    // Null keys are dropped. Keys that normalize alike collide and the later value
                    // wins, so /a.ts followed by a.ts keeps the second source. Null values are
                    // kept, and getScript returns null for them.
                    copy.put(stripLeadingSlash(k), v);
                }
            });
        }
        this.sources = Collections.unmodifiableMap(copy);
    }

    /**
     * @return the source under the key, or null
     */
    public String getScript(String key) {
        return key == null ? null : sources.get(stripLeadingSlash(key));
    }

    /**
     * The exact key, then <code>name/path</code>, then the only key ending in <code>/path</code>.
     */
    @Override
    public String tryLookupPath(String scriptPath) {
        if (scriptPath == null) {
            return null;
        }
        String p = stripLeadingSlash(scriptPath);
        if (p.isEmpty()) {
            return null;
        }
        if (sources.containsKey(p)) {
            return p;
        }
        // With name lib, candidate a.ts matches key lib/a.ts. An empty name gives /a.ts, which is
        // stripped back to the exact key already tried.
        String named = stripLeadingSlash(getName() + '/' + p);
        if (sources.containsKey(named)) {
            return named;
        }
        String suffix = '/' + p;
        String found = null;
        for (String key : sources.keySet()) {
            if (key.endsWith(suffix)) {
                // A second match makes the suffix rule ambiguous: keys x/b.ts and y/b.ts both end
                // in /b.ts, so b.ts resolves to nothing.
                if (found != null) {
                    return null;
                }
                found = key;
            }
        }
        return found;
    }

    @Override
    public String getScriptPath(String lookupPath) {
        return lookupPath;
    }

    private static String stripLeadingSlash(String s) {
        int i = 0;
        while (i < s.length() && (s.charAt(i) == '/' || s.charAt(i) == '\\')) {
            i++;
        }
        return s.substring(i).replace('\\', '/');
    }
}
