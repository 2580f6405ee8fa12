/*
 * Holds mutable lookup state that switchTo saves and a closeable restores, so loads during a
 * nested transpile or eval cannot leak their anchor into the outer one. Access is not
 * synchronized, so callers must serialize it.
 */
package kd.sdk.kingscript.lib;

/**
 * Load state of one lib file system: the module and relative path of the last lookup (the anchor
 * of relative lookups), the last resolved full path, and the path a transpile runs for. Used under
 * the engine lock.
 */
public class LibFileSystemContext {

    private LibModule libModule;

    private String path;

    private String lastLoadFullPath;

    private String currentScriptPath;

    public LibFileSystemContext() {
    }

    /**
     * @param path the module-relative path (the full key for memory modules)
     */
    public void setLastLoad(LibModule module, String path) {
        // Module and path are set together, so relative lookups always anchor on a matching pair.
        this.libModule = module;
        this.path = path;
    }

    /**
     * @return the module of the last lookup, null before the first
     */
    public LibModule getLibModule() {
        return libModule;
    }

    public String getPath() {
        return path;
    }

    public void setLastLoadFullPath(String lastLoadFullPath) {
        this.lastLoadFullPath = lastLoadFullPath;
    }

    /**
     * @return the full path of the script last served, null before the first load
     */
    public String getLastLoadFullPath() {
        return lastLoadFullPath;
    }

    /**
     * @return the path given to the innermost open {@link #switchTo}, null outside any (content evals)
     */
    public String getCurrentScriptPath() {
        return currentScriptPath;
    }

    /**
     * Snapshots the state and makes scriptPath (when non-null) the current script path; closing the
     * result restores the snapshot.
     */
    public CurrentLibPathCloseable switchTo(String scriptPath) {
        // The closeable is built before currentScriptPath changes because its field initializers
        // take the snapshot; reversing the order would restore the new path instead of the old.
        CurrentLibPathCloseable closeable = new CurrentLibPathCloseable();
        // A null path leaves the current script path alone but still snapshots, so loads inside
        // are rolled back. Example: with current 'a', switchTo('b') gives 'b', and closing returns
        // to 'a'.
        if (scriptPath != null) {
            currentScriptPath = scriptPath;
        }
        return closeable;
    }

    public class CurrentLibPathCloseable implements AutoCloseable {

        private final LibModule savedLibModule = libModule;
        private final String savedPath = path;
        private final String savedLastLoadFullPath = lastLoadFullPath;
        private final String savedCurrentScriptPath = currentScriptPath;
        private boolean closed;

        private CurrentLibPathCloseable() {
        }

        @Override
        public void close() {
            // Closing twice is a no-op, so a later switch's state is not overwritten by a stale
            // snapshot.
            if (closed) {
                return;
            }
            closed = true;
            libModule = savedLibModule;
            path = savedPath;
            lastLoadFullPath = savedLastLoadFullPath;
            currentScriptPath = savedCurrentScriptPath;
        }
    }
}
