/*
 * Checks FileUtil. save creates missing parent folders and the text round-trips, and readString
 * decodes a stream as UTF-8. collectFiles appends matching files from a tree and does nothing for
 * a missing folder. getCanonicalPath resolves "..", and cleanString rewrites ".." segments and
 * passes null through.
 */
package kd.sdk.kingscript.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File helpers.
 */
class FileUtilTest {

	@Test
	void savesReadsAndCollects(@TempDir File dir) throws Exception {
		File s = new File(dir, "q/r/s.txt");
		FileUtil.save(s.getPath(), "é");
		assertEquals("é", FileUtil.readString(s.toPath()));
		FileUtil.save(new File(dir, "q/t.js").getPath(), "x");
		List<File> found = new ArrayList<>();
		// t.js fails the filter, so only s.txt is added.
		FileUtil.collectFiles(new File(dir, "q"), found, f -> f.getName().endsWith(".txt"));
		assertEquals(List.of(s), found);
		// A missing folder neither throws nor adds anything, and found keeps its earlier entry, so
		// collectFiles appends rather than replaces.
		FileUtil.collectFiles(new File(dir, "missing"), found, f -> true);
		assertEquals(List.of(s), found);
		assertEquals("ü", FileUtil.readString(new ByteArrayInputStream("ü".getBytes(StandardCharsets.UTF_8))));
		assertEquals(s.getCanonicalPath(), FileUtil.getCanonicalPath(new File(dir, "q/r/../r/s.txt")));
	}

	@Test
	void resourcesAndCleanedPaths() {
		assertEquals("", FileUtil.readResource("/asset/engine/pre_add_script.js"));
		// Each ".." becomes "#" while the separator, / or \, is left as it was.
		assertEquals("a/#b", FileUtil.cleanString("a/../b"));
		assertEquals("a\\#b", FileUtil.cleanString("a\\..\\b"));
		assertNull(FileUtil.cleanString(null));
	}
}
