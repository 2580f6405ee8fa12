/*
 * A single in-memory ScriptVersionStore shared by the whole JVM. It maps formatted script paths to
 * version strings in a concurrent map, so threads can read and write it without outside locking.
 * Null paths are ignored on every call, and nothing survives a JVM restart.
 */
package kd.sdk.kingscript.lib.version;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Versions kept in this JVM's memory.
 */
public class LocalMemoryScriptVersionStore implements ScriptVersionStore {

    /**
     * The only instance, because the constructor is private.
     */
    public static final LocalMemoryScriptVersionStore INSTANCE = new LocalMemoryScriptVersionStore();

    private final Map<String, String> versions = new ConcurrentHashMap<>();

    private LocalMemoryScriptVersionStore() {
    }

    @Override
    public String getVersion(String path) {
        return path == null ? null : versions.get(path);
    }

    /**
     * A null version removes the entry.
     */
    @Override
    public void setVersion(String path, String version) {
        if (path == null) {
            return;
        }
        if (version == null) {
            // Setting null and clearing have the same effect, so getVersion returns null
            // afterwards.
            versions.remove(path);
        } else {
            versions.put(path, version);
        }
    }

    @Override
    public void clearVersion(String path) {
        if (path != null) {
            versions.remove(path);
        }
    }

    /**
     * Drops every path's version at once, for example between test runs that share the singleton.
     */
    public void clearAll() {
        versions.clear();
    }
}
