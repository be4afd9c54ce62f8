/*
 * Checks that KKeyStore keeps named keys in one encrypted file that any instance opened on it can
 * read back, and that AESKeyGenerator.main prints its key length. Putting a name again replaces
 * its value, byte values come back as uppercase hex, and a value can be looked up in reverse to
 * find its name. A path that is a folder makes reads throw IOException.
 */
package org.quateria.util.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.util.crypto.aes.AESKeyGenerator;

class KKeyStoreTest {

	@TempDir
	Path dir;

	@Test
	void keysAreReadBackAndKeptEncrypted() throws Exception {
		byte[] key = new byte[16];
		KKeyStore store = new KKeyStore(dir.toString(), "keys", key, null);
		store.putKey("deviceID", "secret-device");
		store.putKey("session", new byte[] { 1, 2, (byte) 0xAB });
		// Putting "deviceID" again replaces the first value instead of adding a line.
		store.putKey("deviceID", "other-device");

		KKeyStore reopened = new KKeyStore(dir.toString(), "keys", key, null);
		assertEquals("other-device", reopened.getKey("deviceID"));
		// The bytes {1, 2, 0xAB} come back as uppercase hex "0102AB".
		assertEquals("0102AB", reopened.getKey("session"));
		assertTrue(reopened.keyExist(new byte[] { 1, 2, (byte) 0xAB }));
		assertEquals("session", reopened.getName(new byte[] { 1, 2, (byte) 0xAB }));
		// An unknown name gives an empty string, not null.
		assertEquals("", reopened.getKey("missing"));

		String onDisk = Files.readString(dir.resolve("keys"));
		// Two names give two lines, and the stored text does not contain the plain value "device".
		assertEquals(2, onDisk.lines().count());
		assertFalse(onDisk.contains("device"));

		// asterisks and equals signs in a value are kept, and a key file that cannot be read is an error
		reopened.putKey("pattern", "a*b=c");
		// The value put through one instance is read through the other, so reads go to the file;
		// "*" and "=" survive the round trip.
		assertEquals("a*b=c", store.getKey("pattern"));
		Files.delete(dir.resolve("keys"));
		Files.createDirectory(dir.resolve("keys"));
		// Once a folder stands where the key file was, a read throws IOException instead of
		// returning an empty value.
		assertThrows(IOException.class, () -> store.getKey("deviceID"));
	}

	@Test
	void theKeyGeneratorPrintsItsKeyLength() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main prints to System.out, so the stream is captured and restored in finally.
		System.setOut(new PrintStream(printed));
		try {
			AESKeyGenerator.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("32", printed.toString().trim());
	}
}
