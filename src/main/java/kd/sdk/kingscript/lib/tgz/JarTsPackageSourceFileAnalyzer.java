/*
 * Keeps one package-source record per script package, keyed by package name, and matches those
 * records against the jar files actually present so that new or changed jars can be assigned to a
 * package. Callers build the record list with findPackageSourceFiles, which always appends the
 * catch-all ".nonexistent" record, and pass it with the jar list to the constructor. They then
 * call analyzeChangeInfo before getChangedFiles or updatePackageSourceFiles, because the new and
 * changed flags are set there. Jars whose package cannot be resolved go to the catch-all record,
 * and getChangedPackages lists the records whose isDirty flag is set.
 */
package kd.sdk.kingscript.lib.tgz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;

import kd.sdk.kingscript.lib.tgz.JarTsPackageSourceFile.ExistFile;
import kd.sdk.kingscript.util.FileUtil;

class JarTsPackageSourceFileAnalyzer {
    public static final String PACKAGE_SOURCE_FILE_NAME = "package_source.json";
    public static final String NONEXISTENT_PACKAGE_NAME = ".nonexistent";
    /**
     * The catch-all record's file sits directly under the root passed to findPackageSourceFiles,
     * while each per-package file sits in its package's directory.
     */
    public static final String NONEXISTENT_FILE_NAME = ".nonexistent." + PACKAGE_SOURCE_FILE_NAME;
    /**
     * Placeholder jar name and version are added as the first source entry of every package record
     * that getPackageSourceFiles creates from scratch.
     */
    private static final String NONEXISTENT_JAR_NAME = NONEXISTENT_PACKAGE_NAME + ".jar";
    private static final String NONEXISTENT_VERSION_NAME = NONEXISTENT_PACKAGE_NAME + ".";


    private final HashMap<String, JarTsPackageSourceFile> packages;
    private final Map<String, ExistFile> existJarFiles;
    @Nonnull
    public final JarTsPackageSourceFile nonexistentPackageSourceFile;

    public JarTsPackageSourceFileAnalyzer(List<JarTsPackageSourceFile> packages, List<File> existJarFiles) {
        this.packages = new HashMap<>(packages.size());
        // If two records share a name, the later one in the list replaces the earlier one.
        for (JarTsPackageSourceFile jf : packages) {
            this.packages.put(jf.content.name, jf);
        }

        // The catch-all record must be among the given records; findPackageSourceFiles always adds
        // it, and without it construction fails with a NullPointerException.
        nonexistentPackageSourceFile = this.packages.get(NONEXISTENT_PACKAGE_NAME);
        if (nonexistentPackageSourceFile == null) {
            throw new NullPointerException("need has " + NONEXISTENT_PACKAGE_NAME + " package");
        }

        // The resulting map is looked up by file name in getExistFile.
        this.existJarFiles = ExistFile.createExistFiles(existJarFiles);
    }

    public JarTsPackageSourceFile getPackage(String packageName) {
        return packages.get(packageName);
    }

    public ExistFile getExistFile(String fileName) {
        return existJarFiles.get(fileName);
    }

    /**
     * Every package record first compares its recorded sources against the existing jars. Only
     * after that pass is each jar still unknown marked as new, so the two loops must run in this
     * order.
     */
    public void analyzeChangeInfo() {
        for (JarTsPackageSourceFile packageFile : packages.values()) {
            packageFile.analyzeChangeInfo(existJarFiles);
        }

        for (ExistFile ef : existJarFiles.values()) {
            ef.markIsNewIfUnknown();
        }
    }

    /**
     * For each new or changed jar, the callback picks a package name. A null name sends the jar to
     * the catch-all record. An unregistered name creates a record at
     * scriptModulesDir/<name>/package_source.json and registers it, so later jars of the same
     * package reuse that record.
     */
    public void updatePackageSourceFiles(File scriptModulesDir,Function<ExistFile, String> getPackageNameFun) {
        for (ExistFile ef : getChangedFiles()) {
            String packageName = getPackageNameFun.apply(ef);
            if (packageName == null) {
                nonexistentPackageSourceFile.addSource(ef);
                continue;
            }

            JarTsPackageSourceFile jf = getPackage(packageName);
            if (jf == null) {
                jf = JarTsPackageSourceFile.create(Paths.get(scriptModulesDir.getPath(), packageName, PACKAGE_SOURCE_FILE_NAME), packageName);
                packages.put(packageName, jf);
            }
            jf.addSource(ef);
        }
    }

    /**
     * The flags are meaningful only after analyzeChangeInfo; jars come back in the map's iteration
     * order.
     */
    public ArrayList<ExistFile> getChangedFiles() {
        ArrayList<ExistFile> result = new ArrayList<>();
        for (ExistFile ef : existJarFiles.values()) {
            if (!(ef.isNew() || ef.isChanged())) {
                continue;
            }
            result.add(ef);
        }
        return result;
    }

    public ArrayList<JarTsPackageSourceFile> getChangedPackages() {
        ArrayList<JarTsPackageSourceFile> result = new ArrayList<>();
        for (JarTsPackageSourceFile jf : packages.values()) {
            if (!jf.isDirty()) {
                continue;
            }
            result.add(jf);
        }
        return result;
    }

    /**
     * The catch-all file under root is read if it exists and is otherwise created empty; it is
     * always appended last.
     */
    public static ArrayList<JarTsPackageSourceFile> findPackageSourceFiles(File root, List<File> packages) throws IOException {
        ArrayList<JarTsPackageSourceFile> result = getPackageSourceFiles(packages);

        File nonexistentFile = Paths.get(root.toString(), NONEXISTENT_FILE_NAME).toFile();
        JarTsPackageSourceFile nonexistentPackageSourceFile;
        if (nonexistentFile.exists()) {
            nonexistentPackageSourceFile = JarTsPackageSourceFile.read(nonexistentFile.toPath());
        } else {
            nonexistentPackageSourceFile = JarTsPackageSourceFile.create(nonexistentFile.toPath(), NONEXISTENT_PACKAGE_NAME);
        }
        result.add(nonexistentPackageSourceFile);
        return result;
    }

    private static ArrayList<JarTsPackageSourceFile> getPackageSourceFiles(List<File> packages) throws IOException {
        ArrayList<JarTsPackageSourceFile> result = new ArrayList<>(packages.size());
        for (File packageFile : packages) {
            // The package source file is looked up in the same directory as the given package
            // file.
            Path sourcePath = Paths.get(packageFile.getParent(), PACKAGE_SOURCE_FILE_NAME);
            File sourceFile = sourcePath.toFile();
            if (sourceFile.exists()) {
                result.add(JarTsPackageSourceFile.read(sourcePath));
            } else {
                // A missing source file yields a new record named from the package file's JSON,
                // seeded with the placeholder entry.
                JarTsPackageSourceFile tmp = JarTsPackageSourceFile.create(sourcePath, getPackageName(packageFile));
                tmp.addSource(NONEXISTENT_JAR_NAME, NONEXISTENT_VERSION_NAME);
                result.add(tmp);
            }
        }
        return result;
    }

    /**
     * Parses the whole file as JSON and returns its "name" string; with fastjson this is null when
     * the key is absent.
     */
    private static String getPackageName(File packageFile) throws IOException {
        String content = FileUtil.readString(packageFile.toPath());
        JSONObject json = JSON.parseObject(content);
        return json.getString("name");
    }
}
