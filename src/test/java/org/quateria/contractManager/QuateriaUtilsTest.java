/*
 * Checks the static and instance helpers of QuateriaUtils: listing files with include and exclude
 * filters, loading properties with trimmed values, splitting and joining string lists, resolving a
 * file against a base folder or file: URL, and parsing booleans. All cases run in a single test
 * against a temporary folder.
 */
package org.quateria.contractManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuateriaUtilsTest {

	@TempDir
	Path dir;

	@Test
	void filesPropertiesListsAndBooleans() throws Exception {
		for (String name : List.of("a.log", "a.txt", "b.log", "a.log.old")) {
			Files.createFile(dir.resolve(name));
		}
		// With include "a,.log" and exclude ".old", only a.log is kept: a.txt lacks ".log", b.log
		// lacks "a", and a.log.old contains ".old".
		String[] files = new QuateriaUtils().getFiles(dir.toFile(), "a,.log", ".old");
		assertArrayEquals(new String[] { "a.log" }, files);
		// With null filters, every file in the folder is listed.
		assertEquals(4, new QuateriaUtils().getFiles(dir.toFile(), null, null).length);

		// The name value has spaces around it and the port value a trailing tab; both come back
		// trimmed.
		Files.writeString(dir.resolve("p.properties"), "name =  value  \nport=7\t\n");
		Properties properties = QuateriaUtils.loadProperties(dir.resolve("p.properties").toFile());
		assertEquals("value", properties.getProperty("name"));
		assertEquals("7", properties.getProperty("port"));
		// A missing file gives null, not an empty Properties.
		assertNull(QuateriaUtils.loadProperties(dir.resolve("missing").toFile()));

		List<String> list = QuateriaUtils.getListFromString("a,b\tc\nd");
		assertEquals(List.of("a", "b", "c", "d"), list);
		// Joining uses tabs, so a join followed by a split gives back the same list.
		assertEquals("a\tb\tc\td", QuateriaUtils.setListToString(list));
		assertEquals(list, QuateriaUtils.getListFromString(QuateriaUtils.setListToString(list)));
		// An empty list joins to null, while splitting null gives an empty list.
		assertNull(QuateriaUtils.setListToString(List.of()));
		assertTrue(QuateriaUtils.getListFromString(null).isEmpty());
		assertEquals(List.of("a", "b", "c"), QuateriaUtils.getListFromString("a b, c"));

		// A "./" path is resolved under the base folder, an absolute path is kept as it is, and a
		// file: URL base is read as its path.
		assertEquals(new File("/base/dir/f.txt"), QuateriaUtils.getFile("/base/dir", "./f.txt"));
		assertEquals(new File("/abs/f.txt"), QuateriaUtils.getFile("/base", "/abs/f.txt"));
		assertEquals(new File("/base/sub/f.txt"), QuateriaUtils.getFile("file:/base/", "sub/f.txt"));
		// A base with any other scheme, such as http, gives null.
		assertNull(QuateriaUtils.getFile("http://host/", "f.txt"));

		// Only the exact spellings true, True, on and On count as true; TRUE, yes, the empty
		// string and null are all false.
		assertTrue(Arrays.stream(new String[] { "true", "True", "on", "On" }).allMatch(QuateriaUtils::parseBoolean));
		assertFalse(Arrays.stream(new String[] { "TRUE", "yes", "", null }).anyMatch(QuateriaUtils::parseBoolean));
	}
}
