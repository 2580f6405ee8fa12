/*
 * Binds a package's source record to the JSON file it is read from and saved to, and tracks
 * unsaved changes. ExistFile describes a jar with a version taken from its last-modified time, a
 * change state and a cached tgz entity. analyzeChangeInfo drops items whose jar is gone or whose
 * version differs, and marks each matching ExistFile as changed or unchanged.
 */
package kd.sdk.kingscript.lib.tgz;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import kd.sdk.kingscript.util.FileUtil;

class JarTsPackageSourceFile {
  public final Path file;
  public final JarTsPackageSource content;
  /**
   * Set by any change to the record and cleared only by a successful save.
   */
  private boolean dirty = false;

  private JarTsPackageSourceFile(Path file, JarTsPackageSource content) {
    this.file = file;
    this.content = content;
  }

  public boolean isDirty() {
    return dirty;
  }

  public void addSource(@Nonnull String file, @Nonnull String version) {
    if (content.addOrUpdateSource(file, version)) {
      dirty = true;
    }
  }

  public void addSource(@Nonnull File file) {
    ExistFile ef = ExistFile.createExistFile(file);
    addSource(ef);
  }

  public void addSource(@Nonnull ExistFile ef) {
    if (ef.file == null) {
      throw new NullPointerException("ef.file is null.");
    }
    addSource(getExistFileKey(ef.file), ef.version);
  }

  public void analyzeChangeInfo(@Nonnull Map<String, ExistFile> files) {
    Iterator<JarTsPackageSourceItem> itr = content.buildSources.iterator();
    while (itr.hasNext()) {
      JarTsPackageSourceItem item = itr.next();
      ExistFile file = files.get(item.file);
      if (file == null) {
        dirty = true;
        itr.remove();
      } else if (!file.version.equals(item.version)) {
        dirty = true;
        itr.remove();
        // Changed wins because markUnChanged only moves the unknown state. A jar changed for one
        // record stays changed when another record lists it unchanged.
        file.markChanged();
      } else {
        file.markUnChanged();
      }
    }
  }

  public void save() {
    try {
      // A write failure is rethrown as RuntimeException and leaves dirty set.
      FileUtil.save(file.toString(), JSON.toJSONString(content));
      dirty = false;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static JarTsPackageSourceFile create(@Nonnull Path file, @Nonnull String name) {
    return new JarTsPackageSourceFile(file, new JarTsPackageSource(name));
  }

  public static JarTsPackageSourceFile read(@Nonnull Path file) {
    try {
      String content = FileUtil.readString(file);
      return new JarTsPackageSourceFile(file, JSON.parseObject(content, JarTsPackageSource.class));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static String getExistFileKey(@Nonnull File file) {
    // An existing regular file is keyed by name only, so same-named jars in different directories
    // share a key. Anything else is keyed by its full path.
    if (file.isFile()) {
      return file.getName();
    } else {
      return file.getPath();
    }
  }

  static class ExistFile {
    public final File file;
    @Nonnull
    public final String version;

    /**
     * 0 unknown, 1 unchanged, 2 changed, 3 new.
     */
    private int state = 0;

    public DependenciesTSEntity entity;

    public ExistFile(@Nonnull String version) {
      // addSource rejects an entry without a file by throwing NullPointerException.
      this.file = null;
      this.version = version;
    }

    public ExistFile(@Nonnull File file, @Nonnull String version) {
      this.file = file;
      this.version = version;
    }

    private void markChanged() {
      state = 2;
    }

    private void markUnChanged() {
      if (state == 0) {
        state = 1;
      }
    }

    public void markIsNewIfUnknown() {
      if (state == 0) {
        state = 3;
      }
    }

    public boolean isUnChanged() {
      return state == 1;
    }

    public boolean isChanged() {
      return state == 2;
    }

    public boolean isNew() {
      return state == 3;
    }

    @Nonnull
    public static ExistFile createExistFile(@Nonnull File file) {
      LocalDateTime lastModified = Instant.ofEpochMilli(file.lastModified())
              .atZone(ZoneId.systemDefault())
              .toLocalDateTime();
      // The version is the last-modified time in the system zone, so touching a jar makes a new
      // version.
      String ver = PackageConfig.formatter.format(lastModified);
      return new ExistFile(file, ver);
    }

    @Nonnull
    public static Map<String, ExistFile> createExistFiles(@Nonnull List<File> files) {
      HashMap<String, ExistFile> result = new HashMap<>(files.size());
      for (File file : files) {
        // With a duplicate key, the later file in the list wins.
        result.put(getExistFileKey(file), createExistFile(file));
      }
      return result;
    }
  }
}
