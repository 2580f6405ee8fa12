/*
 * Pairs a source file name with its version, printed as file[version], for example a.jar[1.0].
 */
package kd.sdk.kingscript.lib.tgz;

public class JarTsPackageSourceItem {
    public final String file;
    public final String version;

    public JarTsPackageSourceItem(String file, String version) {
        this.file = file;
        this.version = version;
    }

    @Override
    public String toString() {
        return file + "[" + version + "]";
    }
}
