/*
 * A lookupPath-keyed read interface, plus a factory that picks the implementation from system
 * properties and the default file-backed implementation. FileScriptStore confines every lookup to
 * its root and answers exists with the first regular file. It builds module type lists by reading
 * export metadata and loading each declaration file once to get its version.
 */
package kd.sdk.kingscript.lib.store;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.engine.ModuleExportsManager;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.util.FileUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Where scripts are read from, by lookupPath.
 */
public interface ScriptStore {

    /**
     * The store of <code>kingscript.store.type</code> (a {@link ScriptStoreType} name, default
     * FILE); DB creates <code>kingscript.store.type.db.class</code> through its no-arg constructor.
     */
    static ScriptStore create() {
        String type = System.getProperty("kingscript.store.type");
        ScriptStoreType storeType = StringUtils.isBlank(type) ? ScriptStoreType.FILE
                : ScriptStoreType.valueOf(type.trim().toUpperCase(Locale.ROOT));
        if (storeType == ScriptStoreType.DB) {
            String className = System.getProperty("kingscript.store.type.db.class");
            if (StringUtils.isBlank(className)) {
                throw new ScriptException("kingscript.store.type.db.class is not set");
            }
            try {
                // The class needs an accessible no-arg constructor and must implement ScriptStore;
                // a failure of either kind surfaces as ScriptException.
                return (ScriptStore) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new ScriptException("Cannot create script store " + className, e);
            }
        }
        String root = System.getProperty("kingscript.store.file.root");
        if (StringUtils.isBlank(root)) {
            // A relative root is made absolute by FileScriptStore against the working directory.
            root = System.getProperty("user.dir");
        }
        return new FileScriptStore(Paths.get(root));
    }

    /**
     * @return the script, or null when absent
     */
    ScriptInfo load(String lookupPath);

    /**
     * @return the index of the first existing path, or -1
     */
    int exists(String... paths);

    /**
     * True when modules must be declared (no discovery of unknown modules through {@link #exists}).
     */
    boolean isFileStore();

    /**
     * @return per module, its exported types as <code>Type&amp;v=version</code>; never null
     */
    Map<String, List<String>> listModuleTypes(String... modules);

    /**
     * Scripts as UTF-8 files under a root folder; the version of a script is derived from its text.
     */
    class FileScriptStore implements ScriptStore {

        private final Path root;

        public FileScriptStore(Path root) {
            // The root is normalized once so that the startsWith test in resolve compares like
            // with like.
            this.root = root.toAbsolutePath().normalize();
        }

        /**
         * The file of a lookupPath (leading <code>/</code> ignored), or null when it leaves the root.
         */
        private Path resolve(String lookupPath) {
            if (lookupPath == null) {
                return null;
            }
            String p = StringUtils.stripStart(lookupPath.replace('\\', '/'), "/");
            if (p.isEmpty()) {
                return null;
            }
            try {
                // With root /r, a.ts and /a.ts both give /r/a.ts, while a/../../x normalizes to /x
                // and is refused. Empty and malformed paths also give null.
                Path file = root.resolve(p).normalize();
                return file.startsWith(root) ? file : null;
            } catch (InvalidPathException e) {
                return null;
            }
        }

        @Override
        public ScriptInfo load(String lookupPath) {
            Path file = resolve(lookupPath);
            // Missing files and directories both read as absent.
            if (file == null || !Files.isRegularFile(file)) {
                return null;
            }
            try {
                return new ScriptInfo(FileUtil.readString(file));
            } catch (IOException e) {
                // Other read failures are rethrown wrapped, not reported as absent.
                throw new ScriptException("Cannot read " + lookupPath, e);
            }
        }

        @Override
        public int exists(String... paths) {
            if (paths != null) {
                for (int i = 0; i < paths.length; i++) {
                    Path file = resolve(paths[i]);
                    // Directories do not count, and the first existing path in the caller's order
                    // wins.
                    if (file != null && Files.isRegularFile(file)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        @Override
        public boolean isFileStore() {
            return true;
        }

        /**
         * The types the declaration files of each module folder export (see
         * {@link ModuleExportsManager#listModuleExports(File, String...)}), each with the version of
         * its file. Modules without types are left out.
         */
        @Override
        public Map<String, List<String>> listModuleTypes(String... modules) {
            Map<String, List<String>> ret = new LinkedHashMap<>();
            if (modules == null) {
                return ret;
            }
            for (String module : modules) {
                if (StringUtils.isBlank(module)) {
                    continue;
                }
                // The normalized name locates the folder, but the result is keyed by the module
                // string exactly as passed.
                String moduleName = StringUtils.strip(module.trim().replace('\\', '/'), "/");
                Path dir = resolve(moduleName);
                if (dir == null || !Files.isDirectory(dir)) {
                    continue;
                }
                List<String> types = listTypes(moduleName, ModuleExportsManager.listModuleExports(dir.toFile()));
                if (!types.isEmpty()) {
                    ret.put(module, types);
                }
            }
            return ret;
        }

        private List<String> listTypes(String moduleName, String exportsJson) {
            List<String> types = new ArrayList<>();
            if (StringUtils.isBlank(exportsJson)) {
                return types;
            }
            // The expected shape: paths maps file keys to module-relative paths without the .d.ts
            // suffix, and exports maps each type to an array of file keys.
            JSONObject json = JSON.parseObject(exportsJson);
            JSONObject paths = json.getJSONObject("paths");
            JSONObject exports = json.getJSONObject("exports");
            if (paths == null || exports == null) {
                return types;
            }
            Map<String, String> versions = new HashMap<>();
            for (String type : exports.keySet()) {
                JSONArray fileKeys = exports.getJSONArray(type);
                if (fileKeys == null) {
                    continue;
                }
                for (int i = 0; i < fileKeys.size(); i++) {
                    String fileKey = fileKeys.getString(i);
                    // Each file key is loaded at most once per call, and a type is listed once for
                    // every file key that names it. With module @a/b, exports Foo: [k1] and paths
                    // k1: lib/foo, the file @a/b/lib/foo.d.ts is loaded and Foo&v= plus its
                    // version is added. A missing path, file or version leaves the version empty.
                    String version = versions.computeIfAbsent(fileKey, k -> {
                        String rel = paths.getString(k);
                        ScriptInfo info = rel == null ? null : load(moduleName + '/' + rel + ".d.ts");
                        return info == null || info.getVersion() == null ? "" : info.getVersion();
                    });
                    types.add(type + "&v=" + version);
                }
            }
            return types;
        }

        @Override
        public String toString() {
            return "FileScriptStore{" + root + '}';
        }
    }
}
