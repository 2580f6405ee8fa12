/*
 * JSON-serialized record of one package: its name and the jar sources, each a file key with a
 * version, it was built from.
 */
package kd.sdk.kingscript.lib.tgz;

import java.util.ArrayList;

import javax.annotation.Nonnull;

public class JarTsPackageSource {
  public final String name;
  public final ArrayList<JarTsPackageSourceItem> buildSources;

  public JarTsPackageSource(String name) {
    this(name, new ArrayList<>());
  }

  public JarTsPackageSource(String name, ArrayList<JarTsPackageSourceItem> buildSources) {
    this.name = name;
    this.buildSources = buildSources;
  }

  /**
   * Returns true when the list changed. A new file is appended, and a file with a new version is
   * removed and appended again, moving it to the end. An equal version leaves the list as it is.
   */
  public boolean addOrUpdateSource(@Nonnull String file, @Nonnull String version) {
    int oldIndex = findFirst(file);
    if (oldIndex < 0) {
      buildSources.add(new JarTsPackageSourceItem(file, version));
      return true;
    } else {
      JarTsPackageSourceItem old = buildSources.get(oldIndex);
      if (!old.version.equals(version)) {
        buildSources.remove(oldIndex);
        buildSources.add(new JarTsPackageSourceItem(file, version));
        return true;
      } else {
        return false;
      }
    }
  }

  private int findFirst(String file) {
    for (int i = 0; i < buildSources.size(); i++) {
      JarTsPackageSourceItem item = buildSources.get(i);
      if (item.file.equals(file)) {
        return i;
      }
    }
    return -1;
  }
}
