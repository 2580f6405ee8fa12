/*
 * Keeps one instance per account key in a static registry. Each instance tracks the modules that
 * account used and their versions, and renders them on demand into a cached JSON string. The jar
 * lib module list decides which modules count as const-version, and the types recorded through
 * addConstVersionModules are shared by all accounts. Callers record modules and versions, then
 * call genJSONString before toJSONString returns anything.
 */
package kd.sdk.kingscript.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.lib.JarLibModuleLoader;
import kd.sdk.kingscript.lib.LibModule;

/**
 * The modules an account uses, with their versions, rendered as JSON. Const-version modules are
 * the lib modules loaded from jars: their version is fixed for the JVM's life.
 */
public class ModuleExports {

    private static final String ACCOUNT_SHARED = "ACCOUNT_SHARED";

    private static final Map<String, ModuleExports> registry = new ConcurrentHashMap<>();

    private static final Map<String, List<String>> constVersionModuleTypes = new ConcurrentHashMap<>();

    private final String key;

    private final Set<String> usedModuleSet = ConcurrentHashMap.newKeySet();

    private final Map<String, String> moduleVersions = new ConcurrentHashMap<>();

    private volatile String json;

    private ModuleExports(String key) {
        this.key = key;
    }

    /**
     * True when the path (leading '/' ignored) is a jar lib module's name or lies under it.
     */
    public static boolean isConstVersionModule(String path) {
        if (path == null) {
            return false;
        }
        // Leading slashes are stripped on both sides, so '/a/b' matches a module named 'a' or
        // 'a/b', while 'ab' does not match 'a' thanks to the added '/'.
        String p = stripSlash(path);
        if (p.isEmpty()) {
            return false;
        }
        // Iterates an array copy of the loaded modules, skipping null entries and null or empty
        // names.
        for (LibModule m : JarLibModuleLoader.loadJarModules().toArray(new LibModule[0])) {
            String name = m == null ? null : stripSlash(m.getName());
            if (name != null && !name.isEmpty() && (p.equals(name) || p.startsWith(name + "/"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The names of the jar lib modules, sorted.
     */
    public static Set<String> getSharedExportModules() {
        Set<String> names = new TreeSet<>();
        for (LibModule m : JarLibModuleLoader.loadJarModules().toArray(new LibModule[0])) {
            String name = m == null ? null : stripSlash(m.getName());
            if (name != null && !name.isEmpty()) {
                names.add(name);
            }
        }
        return Collections.unmodifiableSet(names);
    }

    /**
     * A sorted copy without blanks and duplicates.
     */
    public static String[] getSortedModules(String... modules) {
        Set<String> sorted = new TreeSet<>();
        if (modules != null) {
            for (String module : modules) {
                // Blank entries are dropped but kept ones are not trimmed, so ' a' and 'a' both
                // survive as distinct entries.
                if (module != null && !module.trim().isEmpty()) {
                    sorted.add(module);
                }
            }
        }
        return sorted.toArray(new String[0]);
    }

    /**
     * The instance of the current account.
     */
    public static ModuleExports getOrCreate() {
        String accountId = AccountProvider.get().getAccountId();
        // A null account id falls back to the shared key.
        return getOrCreate(accountId == null ? ACCOUNT_SHARED : accountId);
    }

    public static ModuleExports getOrCreate(String key) {
        // computeIfAbsent makes concurrent callers with the same key share one instance; instances
        // are never removed.
        return registry.computeIfAbsent(key, ModuleExports::new);
    }

    public static void addConstVersionModules(String module, List<String> types) {
        // Copies the list, so later changes by the caller are not seen, and replaces any earlier
        // types for the module.
        constVersionModuleTypes.put(module, Collections.unmodifiableList(new ArrayList<>(types)));
    }

    public boolean isShared() {
        return ACCOUNT_SHARED.equals(key);
    }

    /**
     * A read-only view; the set only grows.
     */
    public Set<String> getUsedModuleSet() {
        return Collections.unmodifiableSet(usedModuleSet);
    }

    public void addUsedModule(String module) {
        usedModuleSet.add(module);
    }

    public String getModuleVersion(String module) {
        return moduleVersions.get(module);
    }

    public void removeModule(String module) {
        moduleVersions.remove(module);
    }

    public void setModuleVersion(String module, String version) {
        moduleVersions.put(module, version);
    }

    /**
     * Renders {"module": {"version": "v"[, "types": [...]]}} for every used module, sorted.
     */
    public void genJSONString() {
        // The true flag asks fastjson for an ordered object, so entries keep the order of the
        // sorted loop.
        JSONObject root = new JSONObject(true);
        // Sorting a snapshot keeps the output stable while other threads add modules. Example: for
        // used module 'x' with version '1.0' that is not const-version, the result is
        // {"x":{"version":"1.0"}}, and a missing version would render as "".
        for (String module : new TreeSet<>(usedModuleSet)) {
            JSONObject entry = new JSONObject(true);
            String version = moduleVersions.get(module);
            entry.put("version", version == null ? "" : version);
            if (isConstVersionModule(module)) {
                List<String> types = constVersionModuleTypes.get(module);
                entry.put("types", types == null ? Collections.emptyList() : types);
            }
            root.put(module, entry);
        }
        json = root.toJSONString();
    }

    /**
     * The JSON of the last genJSONString(), null before.
     */
    public String toJSONString() {
        return json;
    }

    @Override
    public String toString() {
        // Shows the raw version map until JSON has been generated.
        return "ModuleExports{" + key + ": " + (json != null ? json : moduleVersions.toString()) + '}';
    }

    /**
     * Strips every leading '/', so '//a' becomes 'a' and '///' becomes empty, which callers treat
     * as no name.
     */
    private static String stripSlash(String s) {
        if (s == null) {
            return null;
        }
        int i = 0;
        while (i < s.length() && s.charAt(i) == '/') {
            i++;
        }
        return s.substring(i);
    }
}
