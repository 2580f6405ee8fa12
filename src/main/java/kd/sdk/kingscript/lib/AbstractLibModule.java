/*
 * Base lib module that keeps its name and flags in volatile fields for cross-thread visibility. It
 * resolves several candidate paths by trying each one with the subclass's single-path lookup.
 */
package kd.sdk.kingscript.lib;

import kd.sdk.kingscript.util.Tuple;

public abstract class AbstractLibModule implements LibModule {

    /**
     * Set by the lib file system from the engine's debug flag.
     */
    protected volatile boolean debug;

    protected volatile String name;

    protected volatile boolean devMode;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isDevMode() {
        return devMode;
    }

    @Override
    public Tuple<Integer, String> tryLookupPaths(String... scriptPaths) {
        if (scriptPaths == null) {
            return null;
        }
        // First hit wins: for paths ['a', 'b'] where only 'b' resolves, the result pairs index 1
        // with b's hit; null input or no hit gives null.
        for (int i = 0; i < scriptPaths.length; i++) {
            String hit = tryLookupPath(scriptPaths[i]);
            if (hit != null) {
                return new Tuple<>(i, hit);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + getName() + ", devMode=" + devMode + '}';
    }
}
