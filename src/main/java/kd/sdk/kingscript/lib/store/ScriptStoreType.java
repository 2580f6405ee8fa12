package kd.sdk.kingscript.lib.store;

/**
 * Value of <code>kingscript.store.type</code>.
 */
public enum ScriptStoreType {
    /** The host's store class, named by <code>kingscript.store.type.db.class</code>. */
    DB,
    /** Files under <code>kingscript.store.file.root</code> (default: the working directory). */
    FILE
}
