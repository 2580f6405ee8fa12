/*
 * Compiles a batch of TypeScript sources, keyed by path, with one shared engine, and checks each
 * CompileResult: exports, transpiled target, source mapping and the import declarations it
 * records. The compiled module only exists during the call, whether the batch succeeds or fails.
 * The blacklist comes from the kingscript.sdk.blacklist property and is re-read after
 * ConfigurationUtil.refresh.
 */
package kd.sdk.kingscript.engine.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.ConfigurationUtil;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.transpiler.model.ImportDeclaration;
import kd.sdk.kingscript.transpiler.model.ImportSpecifier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A batch of TypeScript sources compiled as an in-memory module; the configured import blacklist.
 */
class CompileToolTest {

	private static final String DB = "@cosmic/bos-core/kd/bos/db";

	private static KingScriptEngine engine;

	@BeforeAll
	static void create() {
		engine = KingScriptEngine.create();
	}

	@AfterAll
	static void close() {
		engine.close();
	}

	@Test
	void compilesSourcesThatImportEachOther() {
		Map<String, String> sources = new LinkedHashMap<>();
		// a.ts comes before the b.ts it imports and still resolves it; b = 1 gives x = 2.
		sources.put("/c/a.ts", "import {b} from './b'; export const x: number = b + 1;");
		sources.put("/c/b.ts", "export const b = 1;");
		Map<String, CompileResult> results = CompileTool.compile(engine, sources);

		CompileResult a = results.get("/c/a.ts");
		assertEquals(Map.of("x", 2), a.getExports());
		assertTrue(a.getTarget().contains("export const x = b + 1;") && !a.getTarget().contains(": number"), a.getTarget());
		// Only the characters of source-map mappings: base64 digits, commas and semicolons.
		assertTrue(a.getSourceMapping().matches("[A-Za-z0-9+/,;]+"), a.getSourceMapping());
		assertEquals(List.of(new ImportDeclaration("./b", List.of(new ImportSpecifier("ImportSpecifier", "b", "b")))),
				a.getImportDeclarations());
		assertEquals(Map.of("b", 1), results.get("/c/b.ts").getExports());
	}

	@Test
	void compileModuleIsDetachedAfterSuccessAndFailure() {
		CompileTool.compile(engine, Map.of("/d/ok.ts", "export const ok = 1;"));
		// Once compile returns, its paths no longer resolve.
		assertTrue(assertThrows(ScriptException.class, () -> engine.evalPath("/d/ok.ts")).getMessage()
				.contains("Lib file does not exists"));

		ScriptException e = assertThrows(ScriptException.class,
				() -> CompileTool.compile(engine, Map.of("/d/bad.ts", "export const q = 1; throw new Error('boom');")));
		assertTrue(e.getMessage().contains("boom"), e.getMessage());
		assertTrue(assertThrows(ScriptException.class, () -> engine.evalPath("/d/bad.ts")).getMessage()
				.contains("Lib file does not exists"));
	}

	@Test
	void importDeclarationsMeetTheBlacklist() {
		Map<String, String> sources = new LinkedHashMap<>();
		sources.put("/app/a.ts", "import {DB} from '" + DB + "';\nimport * as all from './b';\nimport type {T} from './b';\n"
				+ "import './b';\nexport const n: number = DB + all.b;");
		sources.put("/app/b.ts", "export type T = string; export const b = 1;");
		// Supplies the blacklisted module inside the batch, so n = 41 + 1 = 42.
		sources.put("/" + DB + ".ts", "export const DB = 41;");
		CompileResult a = CompileTool.compile(engine, sources).get("/app/a.ts");

		assertEquals(Map.of("n", 42), a.getExports());
		// type-only imports are left out; a bare import has no specifiers
		assertEquals(List.of(
				new ImportDeclaration(DB, List.of(new ImportSpecifier("ImportSpecifier", "DB", "DB"))),
				new ImportDeclaration("./b", List.of(new ImportSpecifier("ImportNamespaceSpecifier", null, "all"))),
				new ImportDeclaration("./b", List.of())), a.getImportDeclarations());
		// The imported name DB is listed under the db module, so it maps back to that module.
		assertEquals(Map.of("DB", DB), ImportDeclaration.findBlackListed(a.getImportDeclarations(), CompileTool.blackList));
	}

	@Test
	void blackListFollowsConfiguration() {
		Map<String, List<String>> defaults = Map.of(DB, List.of("DB"), "@cosmic/bos-core/kd/bos/orm", List.of("ORM"));
		// Before any configuration the list holds the two built-in entries.
		assertEquals(defaults, CompileTool.blackList);

		// The blank name under @x/y is dropped, leaving only Z.
		configure("{\"@x/y\":[\"Z\", \" \"], \"@x/empty\":[]}");
		assertEquals(3, CompileTool.blackList.size());
		assertEquals(List.of("Z"), CompileTool.blackList.get("@x/y"));

		// A blank value falls back to the built-in entries.
		configure(" ");
		assertEquals(defaults, CompileTool.blackList);
	}

	private static void configure(String value) {
		System.setProperty("kingscript.sdk.blacklist", value);
		// Reloads configuration so the next read of blackList reflects the property just set.
		ConfigurationUtil.refresh();
	}
}
