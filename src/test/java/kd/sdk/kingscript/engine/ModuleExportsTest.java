/*
 * Writes a lib package with one source file and two declaration files into a shared temp root and
 * opens one engine over it as a FILE store. The engine-level listings name types and versions per
 * module, while ModuleExportsManager lists the declaration files of a directory, or of the
 * tenant's copy of a third-party module, as JSON of numbered paths and the types each exports.
 */
package kd.sdk.kingscript.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountKey;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountScriptModulesManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Types and exports of lib modules, from a FILE store and from the per-tenant copy of ./script_modules.
 */
class ModuleExportsTest {

	private static final String REQ = "export declare type Foo = string;\nexport declare type Bar = number;\n";

	@TempDir
	static Path root;

	private static KingScriptEngine engine;

	@BeforeAll
	static void create() throws IOException {
		write(root, "@demo/lib/package.json", "{\"name\":\"@demo/lib\"}");
		write(root, "@demo/lib/index.ts", "export const k = 1;");
		write(root, "@demo/lib/x/req.d.ts", REQ);
		// Hidden is declared here, yet no listing below names it or this file.
		write(root, "@demo/lib/index.d.ts", "export declare type Hidden = string;");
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
	void engineListsTypesAndVersionsOfLibModules() {
		// The version is derived from the text of req.d.ts, and each type name carries it after
		// &v=.
		String v = new ScriptInfo(REQ).getVersion();
		Map<String, List<String>> types = engine.listModuleTypes("@demo/lib");
		assertEquals(Set.of("@demo/lib"), types.keySet());
		assertEquals(Set.of("Foo&v=" + v, "Bar&v=" + v), Set.copyOf(types.get("@demo/lib")));
		assertEquals("{\"@demo/lib\":{\"version\":\"" + v + "\"}}", engine.listModuleExports("@demo/lib").toJSONString());
		// An unknown module lists no types.
		assertEquals(Map.of(), engine.listModuleTypes("@demo/none"));
		// a newly used module without types changes no version, yet the JSON names it
		assertEquals("{\"@demo/lib\":{\"version\":\"" + v + "\"},\"@demo/none\":{\"version\":\"\"}}",
				engine.listModuleExports("@demo/lib", "@demo/none").toJSONString());
	}

	@Test
	void listsExportedTypesOfDeclarationFiles() {
		File lib = root.resolve("@demo/lib").toFile();
		// Paths are keyed by number, and each exported type maps to the keys of the files that
		// declare it.
		assertEquals("{\"paths\":{\"1\":\"x/req\"},\"exports\":{\"Foo\":[\"1\"],\"Bar\":[\"1\"]}}", ModuleExportsManager.listModuleExports(lib));
		assertEquals("{\"paths\":{},\"exports\":{}}", ModuleExportsManager.listModuleExports(lib, "nomatch"));
		// A missing directory gives an empty string, not empty JSON.
		assertEquals("", ModuleExportsManager.listModuleExports(new File(lib, "missing")));
	}

	@Test
	void tenantFormListsTheTenantCopyOfScriptModules(@TempDir Path sdk) throws IOException {
		write(sdk, "@vendor/v/t.d.ts", "export declare type Baz = boolean;");
		// The third-party SDK directory and the request context choose which tenant copy is
		// listed.
		System.setProperty("kingscript.stub.thirdpartSdk.dir", sdk.toString());
		RequestContext.set(new RequestContext("t7", "a7"));
		TenantAccountKey key = new TenantAccountKey("t7", "a7");
		try {
			assertEquals("{\"paths\":{\"1\":\"@vendor/v/t\"},\"exports\":{\"Baz\":[\"1\"]}}",
					ModuleExportsManager.listModuleExports("@vendor/v"));
		} finally {
			// Evicts the t7/a7 copy and undoes the context and property so later tests do not see
			// them.
			new TenantAccountScriptModulesManager().evictCache(key);
			RequestContext.remove();
			System.clearProperty("kingscript.stub.thirdpartSdk.dir");
		}
	}

	private static void write(Path dir, String path, String text) throws IOException {
		Path file = dir.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}
}
