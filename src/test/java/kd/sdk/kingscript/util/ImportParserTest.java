/*
 * Builds JS arrays of import metadata in a plain GraalJS context and passes them to
 * ImportParser.parseImports. It then checks the resulting ImportDeclaration and ImportSpecifier
 * objects and their query helpers. Non-object entries are skipped and a missing specifiers list
 * gives none. A missing required field raises ImportParseException with a fixed message, while its
 * cause names the field and index.
 */
package kd.sdk.kingscript.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.sdk.kingscript.exception.ImportParseException;
import kd.sdk.kingscript.transpiler.model.ImportDeclaration;
import kd.sdk.kingscript.transpiler.model.ImportSpecifier;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The import metadata array read into ImportDeclarations, and their helpers.
 */
class ImportParserTest {

	private static Context ctx;

	@BeforeAll
	static void create() {
		// WarnInterpreterOnly off silences the warning GraalJS prints when it runs without its
		// optimizing compiler.
		ctx = Context.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build();
	}

	@AfterAll
	static void close() {
		ctx.close();
	}

	private static Value js(String array) {
		return ctx.eval("js", array);
	}

	@Test
	void parsesDeclarationsAndAnswersQueries() {
		List<ImportDeclaration> decls = ImportParser.parseImports(js("[{source:'a', specifiers:[{type:'ImportSpecifier', imported:'X', local:'Y'}]},"
				+ " 7, null, {source:'b', specifiers:[{type:'ImportDefaultSpecifier', local:'D'}, 'skip']}, {source:'c'}]"));
		// The 7 and null entries are skipped, so five elements give three declarations. The string
		// 'skip' inside b's specifiers is dropped too, leaving only D.
		assertEquals(3, decls.size());
		ImportDeclaration a = decls.get(0);
		// Local names are the aliases, Y here, not the imported name X.
		assertEquals(List.of("Y"), a.getLocalNames());
		assertTrue(a.hasImported("X") && a.hasLocal("Y"));
		assertFalse(a.hasImported("Y") || a.hasLocal("X"));
		// A default specifier has no imported name, so that field is null.
		assertEquals(List.of(new ImportSpecifier("ImportDefaultSpecifier", null, "D")), decls.get(1).getSpecifiers());
		// Declaration c has no specifiers field and gets an empty list.
		assertEquals(List.of(), decls.get(2).getLocalNames());
		assertEquals(List.of(decls.get(1)), ImportDeclaration.filterBySource(decls, "b"));
		// A null input yields an empty list rather than an exception.
		assertEquals(List.of(), ImportParser.getInstance().parse(null));
	}

	@Test
	void malformedMetadataThrows() {
		ImportParseException e = assertThrows(ImportParseException.class,
				() -> ImportParser.parseImports(js("[{specifiers:[]}]")));
		// The outer message is always this generic text, and the cause carries the detail. The
		// index counts within the array being read, declarations here and specifiers below.
		assertEquals("Failed to parse import declarations", e.getMessage());
		assertEquals("Import declaration at index 0 is missing the 'source' field", e.getCause().getMessage());

		e = assertThrows(ImportParseException.class,
				() -> ImportParser.parseImports(js("[{source:'a', specifiers:[{type:'ImportSpecifier', imported:'X'}]}]")));
		assertEquals("Import specifier at index 0 is missing the 'local' field", e.getCause().getMessage());
		e = assertThrows(ImportParseException.class,
				() -> ImportParser.parseImports(js("[{source:'a', specifiers:[{local:'X'}]}]")));
		assertEquals("Import specifier at index 0 is missing the 'type' field", e.getCause().getMessage());

		// A source that is not a string also fails.
		assertThrows(ImportParseException.class, () -> ImportParser.parseImports(js("[{source: 1}]")));
		// Non-array input fails with its own message directly, not through a cause.
		assertEquals("Input is not a valid GraalJS array type",
				assertThrows(ImportParseException.class, () -> ImportParser.parseImports(js("({})"))).getMessage());
	}
}
