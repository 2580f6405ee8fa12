/*
 * Builds the library modules available to one script runtime and resolves require lookups against
 * them. The constructor merges the caller's modules with those loaded from jars and expands store
 * modules with their dependencies. It puts dev-mode modules ahead of the rest and keeps the first
 * module for each name. A lookup tries, in turn, the compiled module registered under the empty
 * name, the name map, the alias map, the folder of the last loaded file, in-memory modules, the
 * script store, and finally dev-mode modules. Each hit records the module and path in context for
 * the next relative lookup. The name map is static and so is shared by every instance in the JVM,
 * while the ordered list and alias map belong to one instance.
 */
package kd.sdk.kingscript.lib;

import com.oracle.js.parser.ir.Module;
import com.oracle.truffle.api.source.Source;
import com.oracle.truffle.js.runtime.objects.JSModuleData;
import com.oracle.truffle.js.runtime.objects.ScriptOrModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.util.Tuple;

import org.slf4j.Logger;

/**
 * LibFileSystem manages all LibModule instances.
 * <p>
 * parse module at store root path <code>rootPath</code>
 */
@SuppressWarnings("unused")
public class LibFileSystem extends AbstractLibFileSystem {

    private static final Logger logger = Logs.getLogger();

    /**
     * 保证先后的顺序，先开发模式，再生产模式。
     */
    private final List<LibModule> orderedModuleList = new ArrayList<>(32);

    /**
     * top static and global module map
     */
    private static final Map<String, LibModule> nameMap = new ConcurrentHashMap<>(8);

    /**
     * alias map
     */
    private final Map<String, List<LibModule>> aliasMap = new HashMap<>(2);

    /**
     * scope set for global require guessing, contains name of modules and alias
     */
    private final Set<String> moduleNameSetWithAlias = new HashSet<>(12);

    public LibFileSystem(TypeScriptLibTranspiler transpiler, LibModule[] modules, ScriptStore scriptStore, boolean debug) {
        super(transpiler, scriptStore, debug);

        List<LibModule> devModuleList = new ArrayList<>(2);
        List<LibModule> nonDevModuleList = new ArrayList<>(8);
        List<LibModule> inputModules = new ArrayList<>(modules.length + 32);
        inputModules.addAll(Arrays.asList(modules));
        // The jar modules come from one JVM-wide list, so every instance sees the same objects and
        // sets the script store on them again.
        inputModules.addAll(JarLibModuleLoader.loadJarModules());
        // This one set is passed to every parseModuleWithDependencies call in the loop, so its
        // contents carry over from one root to the next.
        Set<String> parsedModuleNameSet = new HashSet<>();
        for (LibModule module : inputModules) {
            if (module instanceof LibModuleOfStore) {
                ((LibModuleOfStore) module).setScriptStore(scriptStore);
                // A store module is replaced by the modules this call returns, and each of them
                // gets the script store before being sorted by mode.
                for (LibModuleOfStore item : ((LibModuleOfStore) module).parseModuleWithDependencies(((LibModuleOfStore) module).getStoreRootPath(), parsedModuleNameSet)) {
                    item.setScriptStore(scriptStore);
                    if (item.isDevMode()) {
                        devModuleList.add(item);
                    } else {
                        nonDevModuleList.add(item);
                    }
                }
            } else {
                if (module.isDevMode()) {
                    devModuleList.add(module);
                } else {
                    nonDevModuleList.add(module);
                }
            }
        }
        // Dev-mode modules are added first, so when a dev module and a non-dev module share a
        // name, e.g. "x" in both lists, only the dev one is kept.
        Set<String> nameSet = new HashSet<>(devModuleList.size() + nonDevModuleList.size());
        // 保证先后的顺序，先开发模式，再生产模式。
        for (LibModule module : devModuleList) {
            if (nameSet.add(module.getName())) {
                orderedModuleList.add(module);
            }
        }
        for (LibModule module : nonDevModuleList) {
            if (nameSet.add(module.getName())) {
                orderedModuleList.add(module);
            }
        }

        for (LibModule module : orderedModuleList) {
            ((AbstractLibModule)module).debug = debug;
            // The map is static, so a name already registered by an earlier instance keeps that
            // earlier module, and getLibModule returns it rather than this instance's.
            nameMap.putIfAbsent(module.getName(), module);
            moduleNameSetWithAlias.add(module.getName());
            if (module instanceof LibModuleOfStore) {
                String alias = ((LibModuleOfStore) module).getAlias();
                if (alias != null && alias.length() > 0) {
                    // One alias can collect several modules, and lookups try them in the order of
                    // orderedModuleList.
                    List<LibModule> list = aliasMap.computeIfAbsent(alias, (k) -> new ArrayList<>(2));
                    list.add(module);
                    moduleNameSetWithAlias.add(alias);
                }
            }
        }
    }

    /**
     * get top static and global LibModule by name
     */
    public LibModule getLibModule(String name) {
        return nameMap.get(name);
    }

    @Override
    public Map<String, LibModule> getLibModules() {
        return nameMap;
    }

    @Override
    protected Set<String> getLibModuleNameSetWithAlias() {
        return moduleNameSetWithAlias;
    }

    @Override
    protected String tryLookupPaths(String moduleName, String ...scriptPaths) {
        // In compile-attached mode, every candidate is prefixed with the module name and tried in
        // the module registered under the empty name. For example, "lib" with ["index.js",
        // "index.ts"] becomes ["lib/index.js", "lib/index.ts"].
        if (isCompileAttached()) {
            LibModule compileLibModule = nameMap.get("");
            String[] fullScriptPaths = new String[scriptPaths.length];
            int i = 0;
            for (String scriptPath : scriptPaths) {
                fullScriptPaths[i++] = moduleName + '/' + scriptPath;
            }
            Tuple<Integer, String> tp = compileLibModule.tryLookupPaths(fullScriptPaths);
            if (tp != null) {
                context.setLastLoad(compileLibModule, tp.getValue());
                return tp.getValue();
            }
        }

        // top static and global LibModule
        LibModule module = nameMap.get(moduleName);
        if (module != null) {
            Tuple<Integer, String> ret = module.tryLookupPaths(scriptPaths);
            if (ret != null) {
                // The key is the index of the matching candidate, so context records the candidate
                // as given while the caller receives the resolved value.
                context.setLastLoad(module, scriptPaths[ret.getKey()]);
                return ret.getValue();
            }
        }

        List<LibModule> libModules = aliasMap.get(moduleName);
        if (libModules != null) {
            for (LibModule libModule: libModules) {
                Tuple<Integer, String> ret = libModule.tryLookupPaths(scriptPaths);
                if (ret != null) {
                    context.setLastLoad(libModule, scriptPaths[ret.getKey()]);
                    return ret.getValue();
                }
            }
        }

        // Falls back to in-memory modules and the script store when neither name nor alias
        // matches.
        return lookupDynamicModule(moduleName, scriptPaths);
    }

    /**
     * Memory modules are looked for in nameMap values, whose order in a ConcurrentHashMap is
     * unspecified, so with several matches the one hit first wins.
     */
    private String lookupDynamicModule(String moduleName, String ...scriptPaths) {
        // LibModuleOfMemory is dynamic loaded memory library
        String[] fullScriptPaths = null;
        for (LibModule libModule : nameMap.values()) {
            if (libModule instanceof LibModuleOfMemory) {
                // The prefixed paths are built lazily, only once a memory module is actually
                // present, and then reused for every other one.
                if (fullScriptPaths == null) {
                    fullScriptPaths = new String[scriptPaths.length];
                    int i = 0;
                    for (String scriptPath : scriptPaths) {
                        fullScriptPaths[i++] = moduleName + '/' + scriptPath;
                    }
                }
                Tuple<Integer, String> tp = libModule.tryLookupPaths(fullScriptPaths);
                if (tp != null) {
                    context.setLastLoad(libModule, tp.getValue());
                    return tp.getValue();
                }
            }
        }

        // dynamic store module
        if (moduleName != null && !scriptStore.isFileStore()) {
            String[] lookupPaths = new String[scriptPaths.length];
            for (int i = 0; i < scriptPaths.length; i++) {
                lookupPaths[i] = (moduleName + '/' + scriptPaths[i]).replace('\\', '/').replace("//", "/");
            }
            // The result is the index of the matching candidate, or -1 when none exists.
            int found = scriptStore.exists(lookupPaths);
            if (found != -1) {
                String scriptPath = scriptPaths[found];
                // A newly found store module is put into the shared static map, overwriting any
                // entry, and appended to this instance's list, so later lookups for the name hit
                // nameMap directly.
                LibModule dynamicLoadedModule = new LibModuleOfStore(moduleName, scriptStore);
                dynamicLoadedModule.setName(moduleName);
                nameMap.put(moduleName, dynamicLoadedModule);
                this.orderedModuleList.add(dynamicLoadedModule);
                context.setLastLoad(dynamicLoadedModule, scriptPath);
                logLookupPath(dynamicLoadedModule, scriptPath);
                return lookupPaths[found];
            }
        }
        return null;
    }

    @Override
    protected String tryLookupPath(String moduleName, String scriptPath) {
        // top static and global LibModule
        LibModule module = nameMap.get(moduleName);
        if (module != null) {
            String ret = module.tryLookupPath(scriptPath);
            if (ret != null) {
                context.setLastLoad(module, scriptPath);
                logLookupPath(module, scriptPath);
            }
            return ret;
        } else {
            List<LibModule> libModules = aliasMap.get(moduleName);
            if (libModules != null) {
                for (LibModule libModule: libModules) {
                    String ret = libModule.tryLookupPath(scriptPath);
                    if (ret != null) {
                        context.setLastLoad(libModule, scriptPath);
                        logLookupPath(libModule, scriptPath);
                        return ret;
                    }
                }
            }
        }

        // lookup module file in the same folder of last call require.
        // support absolute path, relative path, module name require
        LibModule lastModule = context.getLibModule();
        if (lastModule != null) {
            // With no slash in the last loaded path, the module name is used as a prefix.
            // Otherwise the script path is resolved beside the last file, and the module name is
            // dropped: last path "lib/util/a.js" with "b.js" gives "lib/util/b.js". A hit here
            // does not update context.
            String realPath = (moduleName.isEmpty() ? "" : moduleName + '/') + scriptPath;
            String lastPath = context.getPath();
            int i = lastPath.lastIndexOf('/');
            if (i != -1) {
                realPath = lastPath.substring(0, i + 1) + scriptPath;
            }
            String ret = lastModule.tryLookupPath(realPath);
            if (ret != null) {
                logLookupPath(lastModule, realPath);
                return ret;
            }
        }

        String ret = lookupDynamicModule(moduleName, scriptPath);
        if (ret != null) {
            return ret;
        }

        // Last resort: only dev-mode modules are tried, in constructor order, with the module name
        // joined in front unless it is null.
        scriptPath = (moduleName == null) ? scriptPath : moduleName + '/' + scriptPath;
        for (LibModule libModule : orderedModuleList) {
            if (libModule.isDevMode()) {
                ret = libModule.tryLookupPath(scriptPath);
                if (ret != null) {
                    context.setLastLoad(libModule, scriptPath);
                    logLookupPath(libModule, scriptPath);
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Logs each successful resolution at info level.
     */
    private static void logLookupPath(LibModule libModule, String scriptPath) {
        logger.info("#require [" + libModule.getName() + "] " + scriptPath);
    }

    /**
     * The module-loading and import-resolution hooks below have empty bodies.
     */
    public void enterLoadModule(Source source, JSModuleData moduleData) {
    }

    public void leaveLoadModule(Source source, JSModuleData moduleData) {
    }

    public void enterResolveImportedModule(ScriptOrModule referrer, Module.ModuleRequest moduleRequest) {
    }

    public void leaveResolveImportedModule(ScriptOrModule referrer, Module.ModuleRequest moduleRequest) {
    }
}
