/*
 * Points a system property at a JSON file whose packages, jars and modules sections hold lines
 * keyed by dotted names. It then checks how SdkUtil maps a script path to a kind and a list of
 * lines, how those lines are merged into scripts the engine loads, and how declaration files are
 * merged. The property is set before the engine exists, and a test that clears it puts it back and
 * calls SdkUtil.clearAll so the cached lists are reloaded. The last test covers
 * TenantAccountScriptModulesManager, which copies a source folder into a per-tenant cache once and
 * reuses it until evicted.
 */
package kd.sdk.kingscript.lib.thirdpart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.store.ScriptStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Third-party SDK declarations (from the stand-in's file) merged into loaded scripts, and the
 * per-tenant copies of ./script_modules.
 */
class ThirdpartSdkTest {

	private static final String SDK_PROP = "kingscript.stub.thirdpartSdk.file";

	private static final String DIR_PROP = "kingscript.stub.thirdpartSdk.dir";

	@TempDir
	static Path root;

	private static KingScriptEngine engine;

	@BeforeAll
	static void create() throws IOException {
		write(root, "@demo/lib/package.json", "{\"name\":\"@demo/lib\"}");
		write(root, "@demo/lib/x/foo.js", "export const a = 1;");
		// Keys are dotted paths inside a package: x.foo matches @demo/lib/x/foo.js, and foo.bar
		// matches a foo/bar.d.ts path.
		System.setProperty(SDK_PROP, write(root, "sdk.json", "{\"packages\":{"
				+ "\"x.foo\":{\"js\":[\"export const b = 2;\"]},"
				+ "\"x.only\":{\"js\":[\"export const c = 3;\"]},"
				+ "\"foo.bar\":{\"ts\":[\"declare const X: number;\"]}},"
				+ "\"jars\":{\"j\":{\"jar\":[\"declare global {\"]}},"
				+ "\"modules\":{\"m\":{\"index\":[\"/// <reference types=\\\"./m\\\" />\"]}}}").toString());
		engine = KingScriptEngine.create(o -> {
			o.setScriptStore(new ScriptStore.FileScriptStore(root));
			o.addModule(LibModule.ofStore("@demo/lib"));
		});
	}

	@AfterAll
	static void close() {
		engine.close();
	}

	@Test
	void sdkLinesAreMergedIntoLoadedScripts() {
		// a comes from the stored file, and b is added from the x.foo entry.
		assertEquals(Map.of("a", 1, "b", 2), Map.copyOf((Map<?, ?>) engine.evalLib("@demo/lib/x/foo.js")));
		// a file the store lacks is served from the SDK alone
		assertEquals(Map.of("c", 3), Map.copyOf((Map<?, ?>) engine.evalLib("@demo/lib/x/only.js")));
	}

	@Test
	void sdkListsFollowTheKindOfPath() {
		// The .d.ts path maps to the ts list of foo.bar.
		assertEquals(List.of("declare const X: number;"), SdkUtil.getTs("/script_modules/lib/foo/bar.d.ts"));
		// The file name before -index.d.ts selects the jars entry, here j.
		assertEquals(List.of("declare global {"), SdkUtil.getSdkList(SdkEnum.JAR_NAMESPACE, "/script_modules/j-index.d.ts"));
		// A package-root index.d.ts selects the modules entry named after the package, here m.
		assertEquals(List.of("/// <reference types=\"./m\" />"), SdkUtil.getSdkList(SdkEnum.INDEX_DTS, "@demo/m/index.d.ts"));
		// No TS_FILE list is configured, so the result is null.
		assertNull(SdkUtil.getSdkList(SdkEnum.TS_FILE, "/script_modules/lib/foo/bar.ts"));
		// clearProperty returns the old value, which is kept so the finally block can restore it.
		String file = System.clearProperty(SDK_PROP);
		try {
			// Drops the cached lists; without this the earlier result would still be returned.
			SdkUtil.clearAll();
			assertNull(SdkUtil.getTs("/script_modules/lib/foo/bar.d.ts"));
		} finally {
			System.setProperty(SDK_PROP, file);
			SdkUtil.clearAll();
		}
	}

	@Test
	void pathKindsAndLineMerging() {
		// A name ending in -index.d.ts directly under /script_modules is JAR_NAMESPACE.
		assertEquals(SdkEnum.JAR_NAMESPACE, SdkUtil.getSdkEnum("/script_modules/x-index.d.ts"));
		assertEquals(SdkEnum.INDEX_DTS, SdkUtil.getSdkEnum("@demo/m/index.d.ts"));
		assertEquals(SdkEnum.INDEX_DTS, SdkUtil.getSdkEnum("/script_modules/lodash/index.d.ts"));
		assertEquals(SdkEnum.REFERENCE_DTS, SdkUtil.getSdkEnum("@demo/m/index_reference.d.ts"));
		// An index.d.ts below the package root is TS_EXPORT, not INDEX_DTS.
		assertEquals(SdkEnum.TS_EXPORT, SdkUtil.getSdkEnum("@demo/m/x/index.d.ts"));
		assertEquals(SdkEnum.TS_FILE, SdkUtil.getSdkEnum("@demo/m/a.ts"));
		assertEquals(SdkEnum.JS_EXPORT, SdkUtil.getSdkEnum("@demo/m/a.js"));
		// Lines already present or already added are skipped: "b" is dropped and "c" is added
		// once.
		assertEquals("a\nb\nc", SdkUtil.mergeLines("a\nb", List.of("b", "c", "c")));
		// With a null base the list is joined as given, duplicates included.
		assertEquals("b\nb", SdkUtil.mergeLines(null, List.of("b", "b")));
		assertEquals("a", SdkUtil.mergeLines("a", null));
	}

	@Test
	void namespaceDeclarationsMergeFirstTypeWins() {
		String first = "declare global {\n\tnamespace $ {\n\t\tnamespace jar.a {\n\t\t\tinterface Foo {\n\t\t\t\tx: string;\n\t\t\t}\n\t\t}\n\t}\n}\nexport {};";
		String second = "declare global {\n\tnamespace $ {\n\t\tnamespace jar.a {\n\t\t\tinterface Foo { y: number }\n\t\t\ttype Bar = string;\n\t\t}\n"
				+ "\t\tnamespace jar.b {\n\t\t\ttype Baz = number;\n\t\t}\n\t}\n}\nexport {};";
		// The first file's Foo wins and the second file's Foo is dropped, while the new Bar and
		// namespace jar.b are appended.
		assertEquals("declare global {\n\tnamespace $ {\n\t\tnamespace jar.a {\n\t\t\tinterface Foo {\n\t\t\t\tx: string;\n\t\t\t}\n\t\t\ttype Bar = string;\n"
				+ "\t\t}\n\t\tnamespace jar.b {\n\t\t\ttype Baz = number;\n\t\t}\n\t}\n}\nexport {};", SdkUtil.mergeDtsContents(List.of(first, second)));
	}

	@Test
	void tenantCopyIsBuiltOnceAndEvicted(@TempDir Path sdk) throws IOException {
		write(sdk, "@vendor/v/index.d.ts", "declare const V: string;");
		TenantAccountScriptModulesManager manager = new TenantAccountScriptModulesManager();
		TenantAccountKey key = new TenantAccountKey("t1", "a1");
		// Clears any copy left from an earlier run so the build below starts from nothing.
		manager.evictCache(key);
		System.setProperty(DIR_PROP, sdk.toString());
		try {
			File dir = manager.getOrBuildScriptModulesDir(key);
			// The copy lives under script_modules_cache/<cache id>/script_modules, relative to the
			// working folder.
			assertEquals(new File("script_modules_cache/" + key.toCacheId() + "/script_modules").getAbsoluteFile(), dir.getAbsoluteFile());
			assertTrue(new File(dir, "@vendor/v/index.d.ts").isFile());
			assertTrue(new File(dir, ".nonexistent.package_source.json").isFile(), "a copy of ./script_modules");
			File marker = write(dir.toPath(), "marker", "x").toFile();
			// A second request returns the same folder without rebuilding, so the marker written
			// into it survives.
			assertEquals(dir, manager.getOrBuildScriptModulesDir(key));
			assertTrue(marker.exists());
			manager.evictCache(key);
			assertFalse(dir.exists());

			System.setProperty(DIR_PROP, sdk.resolve("missing").toString());
			// A missing source folder makes the rebuild fail.
			RuntimeException e = assertThrows(RuntimeException.class, () -> manager.getOrBuildScriptModulesDir(key));
			assertTrue(e.getMessage().startsWith("Rebuild script_modules cache failed"), e.getMessage());
			// The failed rebuild leaves no folder whose name contains the cache id.
			String[] left = new File("script_modules_cache").list((d, n) -> n.contains(key.toCacheId()));
			assertEquals(0, left.length);
		} finally {
			System.clearProperty(DIR_PROP);
			manager.evictCache(key);
		}
	}

	private static Path write(Path dir, String path, String text) throws IOException {
		Path file = dir.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}
}
