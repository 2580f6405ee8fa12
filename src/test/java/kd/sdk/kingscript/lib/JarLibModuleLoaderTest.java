/*
 * Builds three jars, each holding a script/sdk_module_config properties entry and a gzipped tar
 * package under script/@demo. It appends the jars to java.class.path and runs
 * JarLibModuleLoader.loadJarModules. Two jars are sub-modules sdk-a and sdk-b of the parent
 * demo-base, and their files must be merged into one package under
 * ./script_modules/@demo/demo-base. The third is a NATIVE_TS package, native, whose index.js
 * imports demo-base. Index files are written in the background, so setup waits for them with
 * awaitFile, and both packages are deleted from the working folder afterwards. The last test calls
 * DenpendenciesParse.incrementalUpdateLibModule on its own folder.
 */
package kd.sdk.kingscript.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.lib.tgz.DenpendenciesParse;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TypeScript SDK packages of classpath jars are extracted into ./script_modules, merged per
 * parent module and served as lib modules. The jars are made here and appended to
 * java.class.path, which is where JarLibModuleLoader looks for them (once per JVM).
 */
class JarLibModuleLoaderTest {

	@TempDir
	static Path jarDir;

	private static File jarA;
	private static File jarB;
	private static File jarNative;
	/**
	 * Relative to the working folder, where the loader extracts packages.
	 */
	private static final Path BASE = Paths.get("script_modules", "@demo", "demo-base");
	private static final Path NATIVE = Paths.get("script_modules", "@demo", "native");

	@BeforeAll
	static void loadJars() throws IOException {
		jarA = subModuleJar("demo-sdk-a.jar", "sdk-a", "A = string", "2024-01-01 00:00:00");
		jarB = subModuleJar("demo-sdk-b.jar", "sdk-b", "B = number", "2024-02-01 00:00:00");
		// Unlike the sub-module jars, this config adds a ts_type line, and sub_module_name equals
		// the package name.
		jarNative = jar("demo-native.jar", "parent_module_mark=@demo\nparent_module_name=native\nsub_module_name=native\nts_type=NATIVE_TS\n",
				"native", tgz("package/package.json", "{\"name\":\"@demo/native\",\"types\":\"index.d.ts\"}",
						"package/index.d.ts", "export declare type N = number;",
						"package/index.js", "import {greeting} from '@demo/demo-base'; export const n = greeting + '!' + (globalThis.runs = (globalThis.runs || 0) + 1);"));
		// The jars are appended rather than replacing the path, so the existing entries stay in
		// place.
		System.setProperty("java.class.path", String.join(File.pathSeparator, System.getProperty("java.class.path"),
				jarA.getPath(), jarB.getPath(), jarNative.getPath()));
		JarLibModuleLoader.loadJarModules();
		// IndexDTSMerger writes the index files in the background
		awaitFile(BASE.resolve("index.d.ts"));
		awaitFile(NATIVE.resolve("index_reference.d.ts"));
	}

	@AfterAll
	static void removePackages() {
		FileUtils.deleteQuietly(BASE.toFile());
		FileUtils.deleteQuietly(NATIVE.toFile());
		BASE.getParent().toFile().delete(); // only when empty
	}

	@Test
	void jarSubModulesAreMergedIntoTheirParentPackage() throws Exception {
		// Both the merged parent and the native package must be among the listed module names.
		Set<String> names = JarLibModuleLoader.loadJarModules().stream().map(LibModule::getName).collect(Collectors.toSet());
		assertTrue(names.containsAll(List.of("@demo/demo-base", "@demo/native")), names.toString());

		JSONObject pkg = JSON.parseObject(read(BASE.resolve("package.json")));
		assertEquals("@demo/demo-base", pkg.getString("name"));
		// The merged buildTime is the later of the two sub-modules' values, here sdk-b's.
		assertEquals("2024-02-01 00:00:00", pkg.getString("buildTime"));
		// Each sub-module depends on the parent and on @demo/util. Only @demo/util remains,
		// because the parent's own name is dropped.
		assertEquals(Set.of("@demo/util"), pkg.getJSONObject("dependencies").keySet());
		// Each sub-module's index.d.ts is saved as <sub>.d.ts without its leading reference line.
		assertEquals("declare const sdkA: string;", read(BASE.resolve("sdk-a.d.ts")));
		assertEquals("declare const sdkB: string;", read(BASE.resolve("sdk-b.d.ts")));
		String index = read(BASE.resolve("index.d.ts"));
		assertTrue(index.contains("/// <reference types=\"./sdk-a.d.ts\" />") && index.contains("/// <reference types=\"./sdk-b.d.ts\" />"), index);
		// The reference lines taken out of the sub-module indexes end up in index_reference.d.ts.
		assertTrue(read(BASE.resolve("index_reference.d.ts")).contains("/// <reference types=\"./a\" />"));
		// other declaration files of the sub-modules are appended to each other
		String a = read(BASE.resolve("a.d.ts"));
		assertTrue(a.contains("export declare type A = string;") && a.contains("export declare type B = number;"), a);
		// One sub-module name per line, in any order.
		assertEquals(Set.of("sdk-a", "sdk-b"), Set.copyOf(Files.readAllLines(BASE.resolve("package_config.properties"))));
		assertTrue(read(BASE.resolve("package_source.json")).contains("demo-sdk-a.jar"));
		// The extracted tgz archives are not left in ./script_modules.
		assertFalse(Files.exists(Paths.get("script_modules", "sdk-a.tgz")));

		KingScriptEngine engine = KingScriptEngine.create();
		try {
			// Both sub-module jars carry the same index.js, which exports greeting.
			Map<?, ?> lib = (Map<?, ?>) engine.evalLib("@demo/demo-base/index.js");
			assertEquals("hello", lib.get("greeting"));
			// native appends '!' and its own run count, which is 1 on the first evaluation.
			assertEquals("hello!1", ((Map<?, ?>) engine.evalLib("@demo/native/index.js")).get("n"));
			// a const-version library is reused, not run again
			assertEquals("hello!1", ((Map<?, ?>) engine.evalLib("@demo/native/index.js")).get("n"));
			// with no names, the jar modules' types and versions are listed from their extracted packages
			List<String> types = engine.listModuleTypes().get("@demo/demo-base");
			// Every type entry ends in '&v=' plus one shared version, which is taken from the
			// first entry.
			String v = types.get(0).split("&v=")[1];
			assertEquals(Set.of("A&v=" + v, "B&v=" + v), Set.copyOf(types));
			// The exports object is round-tripped through JSON text so it can be read as plain
			// JSON.
			JSONObject exports = JSON.parseObject(engine.listModuleExports().toJSONString()).getJSONObject("@demo/demo-base");
			assertEquals(v, exports.getString("version"));
			assertEquals(Set.copyOf(types), Set.copyOf(exports.getJSONArray("types").toJavaList(String.class)));
		} finally {
			engine.close();
		}
	}

	@Test
	void nativeTypeScriptPackageKeepsItsOwnIndex() throws Exception {
		Thread.sleep(300); // the background index writer of this package ends right after index_reference.d.ts
		// The package's own index.d.ts is kept unchanged instead of being replaced by a merged
		// one.
		assertEquals("export declare type N = number;", read(NATIVE.resolve("index.d.ts")));
		// package.json is pointed at index_reference.d.ts instead of the declared index.d.ts.
		assertEquals("index_reference.d.ts", JSON.parseObject(read(NATIVE.resolve("package.json"))).getString("types"));
	}

	@Test
	void laterStartsRebuildOnlyChangedJarsAndDropRemovedOnes(@TempDir File dir) throws Exception {
		List<File> jars = new ArrayList<>(List.of(jarA, jarB, jarNative));
		update(dir, jars);
		Path base = dir.toPath().resolve("@demo/demo-base");
		awaitFile(base.resolve("index.d.ts"));
		awaitFile(dir.toPath().resolve("@demo/native/index_reference.d.ts"));
		// A file outside the package contents; it survives only if the package is not rebuilt.
		Path marker = Files.writeString(base.resolve("marker.txt"), "x");
		String sources = read(base.resolve("package_source.json"));

		// Unchanged jars leave the package untouched: the marker and package_source.json stay the
		// same.
		update(dir, jars);
		assertTrue(Files.exists(marker));
		assertEquals(sources, read(base.resolve("package_source.json")));

		// Moving jarB's modification time 5 seconds later counts as a change, so demo-base is
		// rebuilt, which removes the marker while keeping both sub-modules.
		assertTrue(jarB.setLastModified(jarB.lastModified() + 5000));
		update(dir, jars);
		assertFalse(Files.exists(marker));
		assertEquals(Set.of("sdk-a", "sdk-b"), Set.copyOf(Files.readAllLines(base.resolve("package_config.properties"))));
		awaitFile(base.resolve("index.d.ts"));

		// Without the native jar, its extracted package is deleted and demo-base stays.
		jars.remove(jarNative);
		update(dir, jars);
		assertFalse(Files.exists(dir.toPath().resolve("@demo/native")));
		assertTrue(Files.exists(base.resolve("package.json")));
	}

	private static void update(File dir, List<File> jars) throws IOException {
		DenpendenciesParse.incrementalUpdateLibModule(dir, JarLibModuleLoader.findPackageJsonFiles(dir), jars);
	}

	private static File subModuleJar(String name, String sub, String type, String buildTime) throws IOException {
		// The last character of the sub-module name in upper case, so "sdk-a" gives "A" and
		// declares sdkA.
		String letter = sub.substring(sub.length() - 1).toUpperCase();
		return jar(name, "parent_module_mark=@demo\nparent_module_name=demo-base\nsub_module_name=" + sub + "\n", sub,
				tgz("package/package.json", "{\"name\":\"@demo/" + sub + "\",\"buildTime\":\"" + buildTime
								+ "\",\"dependencies\":{\"@demo/demo-base\":\"1.0.0\",\"@demo/util\":\"1.0.0\"}}",
						"package/index.d.ts", "/// <reference types=\"./a\" />\n\ndeclare const sdk" + letter + ": string;",
						"package/a.d.ts", "export declare type " + type + ";\n",
						"package/index.js", "export const greeting = 'hello';"));
	}

	private static File jar(String name, String config, String sub, byte[] tgz) throws IOException {
		File file = jarDir.resolve(name).toFile();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
			zip.putNextEntry(new ZipEntry("script/sdk_module_config"));
			zip.write(config.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("script/@demo/" + sub + ".tgz"));
			zip.write(tgz);
		}
		return file;
	}

	private static byte[] tgz(String... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (OutputStream gz = new GZIPOutputStream(bytes); TarArchiveOutputStream tar = new TarArchiveOutputStream(gz)) {
			// Arguments come in name, content pairs, so an odd count fails on the missing content.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
				TarArchiveEntry entry = new TarArchiveEntry(namesAndContents[i]);
				// The entry size must be set before its bytes are written to the tar stream.
				entry.setSize(data.length);
				tar.putArchiveEntry(entry);
				tar.write(data);
				tar.closeArchiveEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	private static void awaitFile(Path file) {
		long end = System.currentTimeMillis() + 10_000;
		// Polls every 50 ms until the file has content or 10 seconds pass. On timeout it returns
		// quietly and the later reads fail instead.
		while (file.toFile().length() == 0 && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops waiting.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
