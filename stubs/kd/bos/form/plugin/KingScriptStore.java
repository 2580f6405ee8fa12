// Stands in for the host platform's database script store (named by Env.setupCosmicEnv); not part of the library.
package kd.bos.form.plugin;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.lib.store.ScriptStore;

/**
 * A store over the folder named by kingscript.stub.dbStore.root with the FILE store's load rules,
 * but not a file store: modules are discovered dynamically through exists. Unset: an empty store.
 */
public class KingScriptStore implements ScriptStore {

    private final ScriptStore files;

    public KingScriptStore() {
        String root = System.getProperty("kingscript.stub.dbStore.root");
        files = root == null || root.isEmpty() ? null : new ScriptStore.FileScriptStore(Paths.get(root));
    }

    @Override
    public ScriptInfo load(String lookupPath) {
        return files == null ? null : files.load(lookupPath);
    }

    @Override
    public int exists(String... paths) {
        return files == null ? -1 : files.exists(paths);
    }

    @Override
    public boolean isFileStore() {
        return false;
    }

    @Override
    public Map<String, List<String>> listModuleTypes(String... modules) {
        return files == null ? Collections.emptyMap() : files.listModuleTypes(modules);
    }
}
