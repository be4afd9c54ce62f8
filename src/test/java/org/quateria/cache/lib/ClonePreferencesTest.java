/*
 * Writes a node properties file, then reads it through ClonePreferences and LoadConfig. It checks
 * the typed values and the defaults for absent keys. It checks that a changed ledger name is
 * written back into the same file without losing other keys, and that a missing file yields no
 * LoadConfig.
 */
package org.quateria.cache.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.contractManager.QuateriaUtils;
import org.quateria.kalimamq.nodelib.LoadConfig;

class ClonePreferencesTest {

	@TempDir
	Path dir;

	@Test
	void preferencesAreLoadedAndStoredBack() throws Exception {
		Path file = dir.resolve("node.properties");
		Files.writeString(file, "NodeName=n\nServerPort=7000\nFilesPath=" + dir + "\nSerialId=s\nSiteName=site\nZone=z\n"
				+ "Watchdog=500\nGenerateMacAddr=on\nNotariesList=127.0.0.1:7001,127.0.0.1:7002\nDISK_SOFT_LIMIT=70\n");
		ClonePreferences prefs = new ClonePreferences(file.toString());
		LoadConfig config = prefs.getLoadConfig();
		assertEquals(7000, config.getServerPort());
		assertEquals(500, config.getWatchdog());
		assertTrue(config.getGenerateMacAddr());
		assertEquals("127.0.0.1:7001,127.0.0.1:7002", config.getNotariesList());
		// The file has no LedgerName or DISK_HARD_LIMIT, so QuateriaLedger and 90 are the
		// defaults, while the soft limit 70 comes from the file.
		assertEquals("QuateriaLedger", prefs.getLedgerName());
		assertEquals(70, prefs.getDiskSoftLimit());
		assertEquals(90, prefs.getDiskHardLimit());

		prefs.setLedgerName("ledger");
		// Reloading the raw file shows that setLedgerName writes through and keeps NotariesList.
		Properties stored = QuateriaUtils.loadProperties(file.toFile());
		assertEquals("ledger", stored.getProperty("LedgerName"));
		assertEquals("127.0.0.1:7001,127.0.0.1:7002", stored.getProperty("NotariesList"));
		assertEquals("ledger", new ClonePreferences(file.toString()).getLedgerName());
		// built from a LoadConfig, the preferences are stored in its file
		new ClonePreferences("other", new LoadConfig(file.toString())).setLedgerName("other");
		assertEquals("other", QuateriaUtils.loadProperties(file.toFile()).getProperty("LedgerName"));

		// With only these two keys, the notaries list is null, the watchdog is -1 and MAC
		// generation is off.
		Files.writeString(file, "ServerPort=1\nFilesPath=" + dir + "\n");
		LoadConfig bare = new LoadConfig(file.toString());
		assertNull(bare.getNotariesList());
		assertEquals(-1, bare.getWatchdog());
		assertFalse(bare.getGenerateMacAddr());
		assertNull(new ClonePreferences(dir.resolve("missing").toString()).getLoadConfig());
	}
}
