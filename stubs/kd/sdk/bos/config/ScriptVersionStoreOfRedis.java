// Stands in for the host platform's shared (Redis) script version store; not part of the library.
package kd.sdk.bos.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.lib.version.ScriptVersionStore;

/**
 * An in-memory map shared by all instances, standing in for Redis.
 */
public class ScriptVersionStoreOfRedis implements ScriptVersionStore {

    private static final Map<String, String> versions = new ConcurrentHashMap<>();

    public ScriptVersionStoreOfRedis() {
    }

    @Override
    public String getVersion(String path) {
        return versions.get(path);
    }

    @Override
    public void setVersion(String path, String version) {
        if (version == null) {
            versions.remove(path);
        } else {
            versions.put(path, version);
        }
    }

    @Override
    public void clearVersion(String path) {
        versions.remove(path);
    }
}
