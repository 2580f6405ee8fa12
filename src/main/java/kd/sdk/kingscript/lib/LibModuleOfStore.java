/*
 * Maps module-relative candidates onto paths under a normalized root and asks a ScriptStore
 * whether they exist. The store is attached at construction or later. getScriptPath reverses the
 * mapping by swapping the root for the module name. The name, alias and devMode reflect
 * package.json only after parseModuleWithDependencies has run. That method also builds further
 * instances, sharing the parent's store, for each dependency found under node_modules.
 */
package kd.sdk.kingscript.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.util.Tuple;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * A library rooted at a store path (<code>@scope/mod</code>) or at an absolute local directory
 * (jar modules under <code>./script_modules</code>). Its lookupPaths are <code>root/rel</code>;
 * its script paths replace the root by the module name.
 * <p>
 * Jar module instances are shared by all engines, and each engine points them at its own store:
 * every store resolves the same lookupPath the same way.
 */
public class LibModuleOfStore extends AbstractLibModule {

    private static final Logger logger = Logs.getLogger();

    private final String storeRootPath;

    /**
     * Volatile fields are read once into a local by each method, so a concurrent setScriptStore
     * cannot swap the store between the null check and its use.
     */
    private volatile ScriptStore scriptStore;

    private volatile String alias;

    public LibModuleOfStore(String storeRootPath, ScriptStore scriptStore) {
        // Normalizing here lets getScriptPath, toFullPath and ScriptPathFormat compare the root as
        // a plain string prefix.
        this.storeRootPath = normalizeRoot(Objects.requireNonNull(storeRootPath, "storeRootPath"));
        this.scriptStore = scriptStore;
    }

    public void setScriptStore(ScriptStore scriptStore) {
        this.scriptStore = scriptStore;
    }

    public String getStoreRootPath() {
        return storeRootPath;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * The name set or read from package.json, else the last segments of the root
     * (<code>.../@scope/mod</code> gives <code>@scope/mod</code>).
     */
    @Override
    public String getName() {
        String n = name;
        // The fallback is computed on every call, so a name set later takes over.
        return n != null ? n : defaultName(storeRootPath);
    }

    @Override
    public String tryLookupPath(String scriptPath) {
        String full = toFullPath(scriptPath);
        ScriptStore store = scriptStore;
        if (full == null || store == null) {
            return null;
        }
        // There is a single candidate, so exists answers 0 when it is found and -1 otherwise.
        return store.exists(full) != -1 ? full : null;
    }

    /**
     * One store call for all candidates.
     */
    @Override
    public Tuple<Integer, String> tryLookupPaths(String... scriptPaths) {
        ScriptStore store = scriptStore;
        if (scriptPaths == null || store == null) {
            return null;
        }
        List<String> fullPaths = new ArrayList<>(scriptPaths.length);
        List<Integer> indexes = new ArrayList<>(scriptPaths.length);
        for (int i = 0; i < scriptPaths.length; i++) {
            // Candidates that leave the root are dropped, and indexes maps each store position
            // back to the caller's position. For {../x, a.ts} only root/a.ts is sent, and a store
            // answer of 0 yields (1, root/a.ts).
            String full = toFullPath(scriptPaths[i]);
            if (full != null) {
                fullPaths.add(full);
                indexes.add(i);
            }
        }
        if (fullPaths.isEmpty()) {
            return null;
        }
        int p = store.exists(fullPaths.toArray(new String[0]));
        return p < 0 ? null : new Tuple<>(indexes.get(p), fullPaths.get(p));
    }

    @Override
    public String getScriptPath(String lookupPath) {
        if (lookupPath == null) {
            return null;
        }
        String path = lookupPath.replace('\\', '/');
        // With root /x/script_modules/@a/b and name @a/b, /x/script_modules/@a/b/index.js becomes
        // @a/b/index.js. The slash in the prefix test keeps /x/script_modules/@a/bc outside. Paths
        // outside the root are returned as given.
        if (path.equals(storeRootPath)) {
            return getName();
        }
        if (path.startsWith(storeRootPath + "/")) {
            return getName() + path.substring(storeRootPath.length());
        }
        return lookupPath;
    }

    /**
     * Reads <code>package.json</code> of the root (name unless set, alias, devMode) and returns this
     * module followed by its dependencies found under <code>node_modules</code>, recursively; an
     * empty list when a module of the same name was parsed already.
     */
    public List<LibModuleOfStore> parseModuleWithDependencies(String storeRootPath, Set<String> parsedModuleNameSet) {
        // package.json is located by the parameter, not the field. Recursive calls pass the
        // dependency's own root, so the two agree.
        String root = storeRootPath == null ? this.storeRootPath : normalizeRoot(storeRootPath);
        JSONObject json = loadJson(root + "/package.json");
        if (json != null) {
            String jsonName = json.getString("name");
            // A name already set is kept. alias and devMode are overwritten whenever package.json
            // is read, and stay unchanged when it is absent or unreadable.
            if (name == null && StringUtils.isNotBlank(jsonName)) {
                name = jsonName.trim();
            }
            alias = json.getString("alias");
            devMode = json.getBooleanValue("devMode");
        }
        // Deduplication uses the final name, so the shared set stops cycles and repeated
        // dependencies. The caller must pass a mutable, non-null set.
        if (!parsedModuleNameSet.add(getName())) {
            return Collections.emptyList();
        }
        List<LibModuleOfStore> ret = new ArrayList<>(4);
        ret.add(this);
        Object deps = json == null ? null : json.get("dependencies");
        if (deps instanceof JSONObject) {
            for (String dep : ((JSONObject) deps).keySet()) {
                // Names containing .. or a backslash are skipped so that depRoot stays under
                // root/node_modules.
                if (StringUtils.isBlank(dep) || dep.contains("..") || dep.contains("\\")) {
                    continue;
                }
                String depRoot = root + "/node_modules/" + dep;
                ScriptStore store = scriptStore;
                // A dependency becomes a module only when its package.json exists in the same
                // store. The result is depth-first, with each module listed before its
                // dependencies.
                if (store != null && store.exists(depRoot + "/package.json") != -1) {
                    LibModuleOfStore depModule = new LibModuleOfStore(depRoot, store);
                    ret.addAll(depModule.parseModuleWithDependencies(depRoot, parsedModuleNameSet));
                }
            }
        }
        return ret;
    }

    private JSONObject loadJson(String lookupPath) {
        ScriptStore store = scriptStore;
        if (store == null) {
            return null;
        }
        try {
            ScriptInfo info = store.load(lookupPath);
            if (info == null || StringUtils.isBlank(info.getScript())) {
                return null;
            }
            return JSON.parseObject(info.getScript());
        } catch (Exception e) {
            // A missing store, empty text, or any read or parse failure all yield null, so callers
            // treat the module as having no package.json.
            logger.warn("Failed to read " + lookupPath + ": " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * <code>root + "/" + rel</code> with <code>.</code>/<code>..</code> resolved; null when the
     * candidate is empty or leaves the root.
     */
    private String toFullPath(String rel) {
        if (rel == null) {
            return null;
        }
        List<String> segments = new ArrayList<>(8);
        // dir/./x/../b.ts gives root/dir/b.ts. ../a returns null because it climbs above the root,
        // and an empty or all-slash candidate also yields null.
        for (String segment : rel.replace('\\', '/').split("/")) {
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment)) {
                if (segments.isEmpty()) {
                    return null;
                }
                segments.remove(segments.size() - 1);
                continue;
            }
            segments.add(segment);
        }
        if (segments.isEmpty()) {
            return null;
        }
        return (storeRootPath.endsWith("/") ? storeRootPath : storeRootPath + "/") + String.join("/", segments);
    }

    static String normalizeRoot(String root) {
        String r = root.trim().replace('\\', '/');
        // C:\a\\b\ becomes C:/a/b. A lone / is kept because the trailing-slash loop stops at
        // length one.
        while (r.contains("//")) {
            r = r.replace("//", "/");
        }
        while (r.length() > 1 && r.endsWith("/")) {
            r = r.substring(0, r.length() - 1);
        }
        return r;
    }

    private static String defaultName(String root) {
        String[] segments = StringUtils.strip(root, "/").split("/");
        int n = segments.length;
        // /x/script_modules/@a/b gives @a/b and /x/lib gives lib. A root of / strips to an empty
        // string and yields an empty name.
        if (n >= 2 && segments[n - 2].startsWith("@")) {
            return segments[n - 2] + '/' + segments[n - 1];
        }
        return segments[n - 1];
    }

    /**
     * Whether the root is an absolute local directory rather than a store path.
     */
    boolean isLocalRoot() {
        // A local root starts with a slash, or with a drive letter such as C: followed by more
        // text. Scoped store roots like @scope/mod are neither.
        return storeRootPath.startsWith("/") || (storeRootPath.length() > 2 && storeRootPath.charAt(1) == ':');
    }

    @Override
    public String toString() {
        return "LibModuleOfStore{name=" + getName() + ", root=" + storeRootPath + ", devMode=" + devMode + '}';
    }
}
