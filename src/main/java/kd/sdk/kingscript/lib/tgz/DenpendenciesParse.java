/*
 * Keeps a cache directory of TypeScript library packages in step with a list of jars.
 * incrementalUpdateLibModule loads each package's saved source record and lets
 * JarTsPackageSourceFileAnalyzer compare it with the current jars. Each changed package then has
 * its directory deleted and rebuilt from the jars it still lists. A build extracts each jar's sdk
 * tgz in parallel, parses the tgz files one at a time through one shared IndexDTSMerger, deletes
 * the tgz files and saves the merger.
 */
package kd.sdk.kingscript.lib.tgz;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DenpendenciesParse {
  private static final Logger logger = LoggerFactory.getLogger(DenpendenciesParse.class);
  private final File scriptModulesDir;

  DenpendenciesParse(File scriptModulesDir) {
    this.scriptModulesDir = scriptModulesDir;
  }

  /**
   * 增量更新lib包到缓存目录中
   *
   * @param scriptModulesDir 缓存目录
   * @param existPackages 当前已存在的包
   * @param exitJars 当前已存在的jar包
   * @throws IOException
   */
  public static void incrementalUpdateLibModule(
      File scriptModulesDir,
      List<File> existPackages,
      List<File> exitJars) throws IOException {
    // Files.createDirectory makes only the last level, so the parent directory must already exist.
    if (!scriptModulesDir.exists()) {
      // 若缓存目录不存在，则创建目录
      Files.createDirectory(scriptModulesDir.toPath());
    }
    // 获取已存在的包源文件
    ArrayList<JarTsPackageSourceFile> existPackageSources = JarTsPackageSourceFileAnalyzer
        .findPackageSourceFiles(
            scriptModulesDir, existPackages);
    JarTsPackageSourceFileAnalyzer analyzer = new JarTsPackageSourceFileAnalyzer(
        existPackageSources, exitJars);
    // 分析包源文件和jar包的变化情况
    analyzer.analyzeChangeInfo();
    // Resolves a jar's tgz entity once and caches it on the ExistFile for the build loop below.
    // Returns its parent package name, or null when the jar yields no entity.
    analyzer.updatePackageSourceFiles(scriptModulesDir, existFile -> {
      // 获取jar包对应的tgz文件
      DependenciesTSEntity entity = ParseJavaJar.getTgz(existFile.file.getPath());
      if (entity != null) {
        existFile.entity = entity;
        return entity.getParentPackageName();
      }
      return null;
    });
    // 解析tgz文件，生成libs目录文件
    DenpendenciesParse parser = new DenpendenciesParse(scriptModulesDir);
    for (JarTsPackageSourceFile jf : analyzer.getChangedPackages()) {
      String packageName = jf.content.name;
      // A record under this name is saved without deleting or building any directory.
      if (JarTsPackageSourceFileAnalyzer.NONEXISTENT_PACKAGE_NAME.equals(packageName)) {
        jf.save();
        continue;
      }
      // 获取构建所需的文件列表
      ArrayList<JarTsPackageSourceItem> buildSources = jf.content.buildSources;
      // 删除旧的包目录，若构建源文件为空则不再重建
      parser.delete(packageName);
      // With an empty list the directory is only removed, and the record is not saved here.
      if (buildSources.isEmpty()) {
        continue;
      }
      // 如果构建源文件不为空，获取文件列表
      ArrayList<JarTsPackageSourceFile.ExistFile> files = new ArrayList<>(buildSources.size());
      for (JarTsPackageSourceItem sourceItem : buildSources) {
        // Items whose jar is absent or yields no entity are left out of the build but stay in the
        // record.
        JarTsPackageSourceFile.ExistFile ef = analyzer.getExistFile(sourceItem.file);
        if (ef == null || ef.file == null) {
          continue;
        }
        DependenciesTSEntity entity = ef.entity;
        if (entity == null) {
          entity = ParseJavaJar.getTgz(ef.file.getPath());
          ef.entity = entity;
        }
        if (ef.entity == null) {
          continue;
        }
        files.add(ef);
      }
      // 构建文件列表
      // The record is saved only after a build whose extractions all succeeded, so what it lists
      // matches the rebuilt directory and a failed package is built again at the next start.
      if (parser.build(packageName, files)) {
        jf.save();
      }
    }
  }

  /**
   * 构建文件列表
   *
   * @param packageName 包名
   * @param files 文件列表
   * @return false when extracting a jar's sdk failed
   */
  private boolean build(String packageName, ArrayList<JarTsPackageSourceFile.ExistFile> files) {
    // Only a failed extraction clears this flag; parse and delete failures are just logged.
    AtomicBoolean extracted = new AtomicBoolean(true);
    // 初始化索引dts文件
    IndexDTSMerger indexDTSMerger = new IndexDTSMerger(scriptModulesDir.getPath(),
        packageName);
    long ts = System.currentTimeMillis();
    logger.info("Initialize kingscript load sdk {} start.", packageName);
    // 解压TS内置sdk到缓存目录
    files.parallelStream().forEach(ef -> {
      File jarFile = ef.file;
      assert jarFile != null;
      DependenciesTSEntity sdkEntity = ef.entity;
      assert sdkEntity != null;
      String subModuleName = sdkEntity.getSubModuleName();
      try {
        ParseJavaJar.extractSDK(jarFile.getPath(), scriptModulesDir.getPath(), sdkEntity);
      } catch (Exception ex) {
        extracted.set(false);
        logger.error("extract jar error, sdk path = {}", subModuleName);
        logger.error("extract jar error", ex);
      }
    });
    // 遍历解析sdk包
    files.forEach(ef -> {
      File jarFile = ef.file;
      assert jarFile != null;
      DependenciesTSEntity sdkEntity = ef.entity;
      assert sdkEntity != null;
      String libJarPath = jarFile.getPath();
      // 本地sdk tgz包路径
      String localSdkTgzPath = sdkEntity.getSdkPath();
      try {
        ParseTsTgz parseTsTgz = new ParseTsTgz(scriptModulesDir.getPath(),
            localSdkTgzPath, sdkEntity, indexDTSMerger);
        parseTsTgz.extractTgzFile();
      } catch (Exception ex) {
        logger.error("parse jar error, jar path = {}", libJarPath);
        logger.error("parse jar error", ex);
      }
    });
    // 删除解压出的sdk tgz包
    files.parallelStream().forEach(ef -> {
      File jarFile = ef.file;
      assert jarFile != null;
      DependenciesTSEntity sdkEntity = ef.entity;
      assert sdkEntity != null;
      String localSdkTgzPath = sdkEntity.getSdkPath();
      try {
        Files.delete(new File(localSdkTgzPath).toPath());
      } catch (IOException ex) {
        logger.error("delete jar error, sdk path = {}", localSdkTgzPath);
        logger.error("delete jar error", ex);
      }
    });
    // 保存索引dts文件
    indexDTSMerger.save();
    logger.info("Initialize kingscript load sdk {} end, cost {} ms.", packageName,
        System.currentTimeMillis() - ts);
    return extracted.get();
  }

  private void delete(String packageName) throws IOException {
    FileUtils.deleteDirectory(Paths.get(scriptModulesDir.getAbsolutePath(), packageName).toFile());
  }
}
