/*
 * Feeds MergerBuilder three builds of one namespace and checks the written index.d.ts. A class
 * keeps the declaration from the build with the highest time, unless an earlier build listed it as
 * reserved, and a type outside the class set (Foo_C) is dropped. References skip the module's own
 * package, and a builder with nothing merged writes no file.
 */
package kd.sdk.kingscript.lib.tgz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Class declarations of several builds merged into one declaration file.
 */
class MergerBuilderTest {

	@Test
	void newerBuildWinsAndReservedClassesStay(@TempDir File dir) throws Exception {
		MergerBuilder mb = new MergerBuilder();
		mb.setParentModuleMark("@demo");
		mb.setParentModuleName("self");
		mb.mergeTsDepenList(List.of("@demo/base", "@demo/self"));
		String ns = "$::kd.demo";
		mb.mergerClass(ns, new TreeSet<>(Set.of("Foo", "Bar")), Map.of("Foo", "interface Foo { a(): void }", "Foo_C", "interface Foo_C {}",
				"Bar", "interface Bar { r(): void }"), Set.of("kd.demo.Bar"), 100L);
		mb.mergerClass(ns, Set.of("Foo", "Bar"), Map.of("Foo", "interface Foo { b(): void }", "Bar", "interface Bar { s(): void }"),
				Set.of(), 200L);
		// Time 150 is older than 200, so this Foo does not replace the one from build 200.
		mb.mergerClass(ns, Set.of("Foo"), Map.of("Foo", "interface Foo { old(): void }"), Set.of(), 150L);
		File out = new File(dir, "index.d.ts");
		mb.write(out);
		String nl = System.lineSeparator();
		assertEquals("/// <reference types=\"../../@demo/base\" />" + nl
				+ "declare global {" + nl + "    namespace $ {" + nl
				+ "        namespace kd.demo{" + nl
				+ "interface Bar { r(): void }" + nl
				+ "interface Foo { b(): void }" + nl
				+ "        }" + nl + "    }" + nl + "}" + nl + "export {};", Files.readString(out.toPath()));

		File empty = new File(dir, "empty.d.ts");
		new MergerBuilder().write(empty);
		assertFalse(empty.exists());
	}
}
