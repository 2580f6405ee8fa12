/*
 * Sets up the script library modules found under the working directory's script_modules tree, once
 * per JVM. loadJarModules first passes the classpath jars and the package.json files already
 * present to DenpendenciesParse for an incremental update. It then scans the tree again and wraps
 * each folder that holds a package.json as a store-backed module. The results live in one static
 * list shared by every caller, and getModules is empty until loadJarModules has run.
 * findLibModuleJars walks java.class.path and expands launcher jars (classpath-numbered or
 * "generated-" jars) through the Class-Path entry of their manifest.
 */
package kd.sdk.kingscript.lib;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import kd.sdk.kingscript.lib.tgz.DenpendenciesParse;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.cost.Collector;
import kd.sdk.kingscript.monitor.cost.Cost;

import org.slf4j.Logger;

public final class JarLibModuleLoader {

    public static final String SCRIPT_MODULES_DIR = "script_modules";

    /**
     * Filled only inside loadJarModules, under the class lock; getModules hands out a view of this
     * same list.
     */
    private static final List<LibModuleOfStore> modules = new ArrayList<>(32);

    /**
     * Guards the one-time scan in loadJarModules; nothing ever resets it.
     */
    private static final AtomicBoolean loaded = new AtomicBoolean();

    private static final Logger logger = Logs.getLogger();

    public static synchronized List<LibModuleOfStore> loadJarModules() {
        // The flag flips before the scan, so the scan runs at most once per JVM even if it throws;
        // later calls wait for it and return the same list.
        if (loaded.compareAndSet(false, true)) {
            try (Cost cost = Collector.cost("JarLibModuleLoader.loadJarModules", "").logOnClose()) {
                // Runs before the scan below, so the scan sees the directory as it stands after
                // the update.
                incrementalUpdateLibModule();
                List<File> packageJsonFiles = findPackageJsonFiles();
                for (File packageJsonFile : packageJsonFiles) {
                    // The module root is the folder containing package.json; the result of ofStore
                    // is cast to the store type, so any other kind would fail here.
                    LibModule lm = LibModule.ofStore(packageJsonFile.getParentFile().getAbsolutePath());
                    modules.add((LibModuleOfStore) lm);
                }
            }
            Logs.getLogger().info("loadJarModules({}): {}", modules.size(),
                    modules.stream().map(LibModuleOfStore::getStoreRootPath).collect(Collectors.toList()));
        }
        return modules;
    }

    public static List<LibModule> getModules() {
        // A live read-only view, so modules added by a later loadJarModules call show up in views
        // taken earlier.
        return Collections.unmodifiableList(modules);
    }

    private static List<File> findPackageJsonFiles() {
        // A relative path, so it resolves against the process working directory.
        return findPackageJsonFiles(new File(SCRIPT_MODULES_DIR));
    }

    public static List<File> findPackageJsonFiles(File directory) {
        List<File> packageJsonFiles = new ArrayList<>();
        findPackageJsonFilesHelper(directory, packageJsonFiles);
        return packageJsonFiles;
    }

    /**
     * Depth-first, so a package.json nested inside a module's own subfolders is also collected,
     * e.g. both script_modules/a/package.json and script_modules/a/x/b/package.json; order follows
     * listFiles, which is unspecified.
     */
    private static void findPackageJsonFilesHelper(File directory, List<File> packageJsonFiles) {
        File[] files = directory.listFiles();
        if (files == null) {
            // Directory doesn't exist or is inaccessible
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                findPackageJsonFilesHelper(file, packageJsonFiles);
            } else if (file.getName().equals("package.json")) {
                // 完整模块的标志
                packageJsonFiles.add(file);
            }
        }
    }

    private static void incrementalUpdateLibModule() {
        try {
            DenpendenciesParse.incrementalUpdateLibModule(new File(SCRIPT_MODULES_DIR), findPackageJsonFiles(), findLibModuleJars());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null unless the jar's name marks it as a launcher jar with a Class-Path manifest
     * attribute. That value holds space-separated URIs such as "file:/C:/lib/a.jar
     * file:/C:/classes/". Existing regular files are canonicalized and filtered by includeJars.
     * Other entries (directories or missing paths) are kept as absolute paths and filtered later
     * by findLibModuleJars.
     */
    private static String[] getShortenCommandJarPaths(JarFile jarFile) throws IOException {
        String name = jarFile.getName();
        if (name.matches(".*classpath\\d+.jar") || name.contains("generated-")) {
            Manifest manifest = jarFile.getManifest();
            if (manifest != null) {
                Attributes mainAttributes = manifest.getMainAttributes();
                if (mainAttributes != null) {
                    String value = mainAttributes.getValue("Class-Path");
                    if (value != null) {
                        String[] paths = value.split(" ");
                        List<String> ret = new ArrayList<>(paths.length);
                        for (String item : paths) {
                            // Each entry must be an absolute URI that Paths.get accepts, such as a
                            // file: URI.
                            Path path = Paths.get(URI.create(item));
                            File file = path.toFile();
                            if (file.isFile()) {
                                String s = file.getCanonicalPath();
                                if (includeJars(s)) {
                                    ret.add(s);
                                }
                            } else {
                                ret.add(file.getAbsolutePath());
                            }
                        }
                        return ret.toArray(new String[0]);
                    }
                }
            }
        }
        return null;
    }

    private static boolean includeJars(String jarFilePath) {
        // Backslashes become slashes first, so the same checks match Windows paths.
        jarFilePath = jarFilePath.replace('\\', '/');
        // Launcher jars in a Temp folder are kept even if their path also contains the excluded
        // name below.
        if (jarFilePath.contains("/Temp/classpath") || jarFilePath.contains("/Temp/generated-")) {
            return true;
        }
        // 忽略开发公共模块的JAR包
        return !jarFilePath.contains("sdk-bos-internal-jdk");
    }

    public static List<File> findLibModuleJars() {
        // Directory entries on the class path are skipped here; directories are collected only
        // when a launcher jar's manifest lists them.
        String classpath = System.getProperty("java.class.path");
        String[] classpathElements = classpath.split(File.pathSeparator);
        List<File> jars = new ArrayList<>();
        for (String element : classpathElements) {
            File file = new File(element);
            if (file.isFile()) {
                if (element.endsWith(".jar") || element.contains("generated-")) {
                    findLibModuleJars(element, false, jars);
                }
            }
        }
        return jars;
    }

    /**
     * The flag is false for class-path entries and true for paths taken from a manifest. Nested
     * calls always pass true, so manifest expansion goes only one level deep. A directory is
     * accepted only in that nested case.
     */
    private static void findLibModuleJars(String jarFilePath, boolean nonShortenCommandJar, List<File> jars) {
        if (!includeJars(jarFilePath)) {
            return;
        }
        File extractJarFile = new File(jarFilePath);
        if (!extractJarFile.exists()) {
            return;
        }
        // already expanded, or extracted jar as directory.
        if (extractJarFile.isDirectory() && nonShortenCommandJar) {
            jars.add(extractJarFile);
            return;
        }
        if (!extractJarFile.getName().endsWith(".jar") && !extractJarFile.getName().contains("generated-")) {
            return;
        }
        // Opening a file that is not a valid jar throws IOException, which is logged so that one
        // bad entry does not stop the scan.
        try (JarFile jarFile = new JarFile(jarFilePath)) {
            if (!nonShortenCommandJar) {
                String[] jarPaths = getShortenCommandJarPaths(jarFile);
                if (jarPaths != null) {
                    for (String path: jarPaths) {
                        findLibModuleJars(path, true, jars);
                    }
                }
            }
            // The launcher jar itself is added after the entries its manifest points to.
            jars.add(extractJarFile);
        } catch (IOException e) {
            logger.error("findLibModuleJars error, jarFilePath = {}", jarFilePath, e);
        }
    }

}
