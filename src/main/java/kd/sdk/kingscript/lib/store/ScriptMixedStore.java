/*
 * Each engine wraps the shared store in its own instance and later attaches its lib file system.
 * Until then, only the wrapped store and absolute package.json files are reachable. load and
 * exists consult the sources in the same order, memory then local file then wrapped store, and
 * exists keeps indexes aligned with the caller's array.
 */
package kd.sdk.kingscript.lib.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.JarLibModuleLoader;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.LibModuleOfMemory;
import kd.sdk.kingscript.lib.LibModuleOfStore;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.util.FileUtil;

/**
 * One engine's store: in-memory modules of its lib file system first, then local files under an
 * absolute lib module root or <code>./script_modules</code>, then the wrapped store.
 */
public class ScriptMixedStore implements ScriptStore {

    private final ScriptStore store;

    /**
     * This field is null until setLibFileSystem is called, and while it is null the in-memory
     * source is off.
     */
    private volatile LibFileSystem libFileSystem;

    private ScriptMixedStore(ScriptStore store) {
        this.store = store;
    }

    /**
     * A new wrapper on each call; a mixed store is unwrapped first.
     */
    public static ScriptMixedStore wrap(ScriptStore store) {
        if (store instanceof ScriptMixedStore) {
            // The constructor is private and wrap always unwraps, so the inner store is never
            // itself a mixed store and wrappers do not nest.
            store = ((ScriptMixedStore) store).store;
        }
        return new ScriptMixedStore(store);
    }

    public void setLibFileSystem(LibFileSystem lfs) {
        this.libFileSystem = lfs;
    }

    @Override
    public ScriptInfo load(String lookupPath) {
        String script = getMemoryScript(lookupPath);
        if (script != null) {
            return new ScriptInfo(script);
        }
        Path file = getLocalFile(lookupPath);
        if (file != null) {
            try {
                return new ScriptInfo(FileUtil.readString(file));
            } catch (IOException e) {
                // A local file that is found but cannot be read is an error rather than a fallback
                // to the wrapped store.
                throw new ScriptException("Cannot read " + lookupPath, e);
            }
        }
        return store.load(lookupPath);
    }

    @Override
    public int exists(String... paths) {
        if (paths == null || paths.length == 0) {
            return -1;
        }
        int local = -1;
        for (int i = 0; i < paths.length; i++) {
            if (getMemoryScript(paths[i]) != null || getLocalFile(paths[i]) != null) {
                local = i;
                break;
            }
        }
        // A hit at index 0 cannot be beaten, so the wrapped store is not asked.
        if (local == 0) {
            return 0;
        }
        // The wrapped store is asked only about the paths before the first local hit.
        int stored = store.exists(local == -1 ? paths : Arrays.copyOf(paths, local));
        // Asking only a prefix keeps indexes valid in the full array. For paths a, b, c with a
        // local hit at 2, the wrapped store is asked about a and b; its answer 1 wins, while -1
        // falls back to 2.
        return stored != -1 ? stored : local;
    }

    @Override
    public boolean isFileStore() {
        return store.isFileStore();
    }

    /**
     * The types of the packages extracted under <code>./script_modules</code> (jar modules), which load and exists
     * serve too, over those of the wrapped store.
     */
    @Override
    public Map<String, List<String>> listModuleTypes(String... modules) {
        Map<String, List<String>> types = new LinkedHashMap<>(store.listModuleTypes(modules));
        // putAll lets local script_modules entries replace the wrapped store's entries for the
        // same module key.
        types.putAll(new FileScriptStore(Paths.get(JarLibModuleLoader.SCRIPT_MODULES_DIR)).listModuleTypes(modules));
        return types;
    }

    private String getMemoryScript(String key) {
        LibFileSystem lfs = libFileSystem;
        if (lfs == null || key == null) {
            return null;
        }
        // The first memory module holding the key, in the map's iteration order, wins; getScript
        // normalizes the key itself.
        for (LibModule module : lfs.getLibModules().values()) {
            if (module instanceof LibModuleOfMemory) {
                String script = ((LibModuleOfMemory) module).getScript(key);
                if (script != null) {
                    return script;
                }
            }
        }
        return null;
    }

    /**
     * The regular file of an absolute path under <code>./script_modules</code> or under an absolute
     * lib module root, else null.
     */
    private Path getLocalFile(String path) {
        if (path == null) {
            return null;
        }
        Path file;
        try {
            file = Paths.get(path);
            // Relative lookupPaths such as @a/b/x.ts never count as local files and go to the
            // wrapped store.
            if (!file.isAbsolute()) {
                return null;
            }
            file = file.normalize();
        } catch (InvalidPathException e) {
            return null;
        }
        // Normalizing before the prefix check resolves .. segments, so a path that climbs out of
        // script_modules or a module root is refused. script_modules resolves against the working
        // directory.
        if (!file.startsWith(Paths.get(JarLibModuleLoader.SCRIPT_MODULES_DIR).toAbsolutePath().normalize())
                && !isUnderModuleRoot(file)) {
            return null;
        }
        return Files.isRegularFile(file) ? file : null;
    }

    /**
     * Before the lib file system is set, its constructor reads the package.json files of the module
     * roots and their dependencies: those are allowed wherever the roots are.
     */
    private boolean isUnderModuleRoot(Path file) {
        LibFileSystem lfs = libFileSystem;
        if (lfs == null) {
            return "package.json".equals(String.valueOf(file.getFileName()));
        }
        for (LibModule module : lfs.getLibModules().values()) {
            if (module instanceof LibModuleOfStore) {
                try {
                    Path root = Paths.get(((LibModuleOfStore) module).getStoreRootPath());
                    // Only absolute roots count; store roots like @scope/mod are relative and
                    // never match.
                    if (root.isAbsolute() && file.startsWith(root.normalize())) {
                        return true;
                    }
                } catch (InvalidPathException e) {
                    // a store path, not a local folder
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ScriptMixedStore{" + store + '}';
    }
}
