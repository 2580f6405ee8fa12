/*
 * The contract for reading, writing and clearing a script's version string by its path.
 */
package kd.sdk.kingscript.lib.version;

/**
 * Script versions by formatted path (possibly <code>accountId#</code>-prefixed). A custom class is
 * named by <code>kingscript.script.version.store</code> and needs a public no-arg constructor.
 */
public interface ScriptVersionStore {

    String getVersion(String path);

    void setVersion(String path, String version);

    void clearVersion(String path);
}
