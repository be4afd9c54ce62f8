/*
 * Checks that ContractManager loads an encrypted, signed script, runs its functions and removes
 * it, both when called directly and when a file appears in or leaves the contracts folder. Each
 * test first builds a Logger and a fresh AES key and IV in keys(). The encrypted helper writes the
 * ciphertext and hands back the signature that loadContract or the properties callback must
 * present. In the folder test, the manager learns the signature, key and IV from the callback, and
 * the test has to poll because loading and removal happen without a direct call.
 */
package org.quateria.contractManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quateria.kalimamq.nodelib.Nodes.waitUntil;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.util.Logger;
import org.quateria.util.crypto.aes.AESKeyGenerator;
import org.quateria.util.crypto.aes.AdvancedEncryptionStandard;

class ContractManagerTest {

	@TempDir
	Path dir;
	Logger logger;
	byte[] key;
	byte[] iv;

	@BeforeEach
	void keys() throws Exception {
		// The Logger is rooted in the per-test temporary folder, so log files never outlive the
		// test.
		logger = new Logger(dir.toString());
		key = AESKeyGenerator.getAESKey();
		iv = AESKeyGenerator.getIV();
	}

	/** writes the script encrypted at path and returns its SHA-256 */
	byte[] encrypted(Path path, String script) throws Exception {
		Files.createDirectories(path.getParent());
		Files.write(path, AdvancedEncryptionStandard.encrypt(script.getBytes(), key, iv, logger));
		// The signature is taken from the encrypted bytes on disk, not from the plain script, so
		// it matches what the manager reads from the contracts folder.
		return DocumentManager.getSign(path.toString());
	}

	@Test
	void aSignedContractIsLoadedAndRun() throws Exception {
		// a user folder whose name holds a space
		Path home = Files.createDirectories(dir.resolve("user home"));
		// The third argument is the per-contract properties callback; null here because this test
		// loads contracts by explicit call.
		ContractManager manager = new ContractManager(logger, home.toString(), null);
		// The properties file sits in the user folder: rate 1.5 and unit "kg" give price(2) = 2 *
		// 1.5 + ' ' + "kg" = "3 kg".
		Files.writeString(home.resolve("contractManager.prop"), "rate: 1.5\nunit: \"kg\"\n");
		byte[] sign = encrypted(home.resolve("contracts/calc.js"),
				"function add(a, b) { return a + b; } function price(w) { return w * rate + ' ' + unit; }");

		assertTrue(manager.loadContract("calc.js", sign, key, iv));
		assertEquals(5, ((Number) manager.runFunction("calc.js", "add", 2, 3)).intValue());
		// the contract reads the values of its properties file
		assertEquals("3 kg", manager.runFunction("calc.js", "price", 2));
		assertEquals(List.of("calc.js"), manager.getContractList());
		assertEquals("calc.js", manager.getQuateria_Contract("calc.js").getName());

		// a wrong signature is refused and nothing is installed
		byte[] otherSign = encrypted(home.resolve("contracts/other.js"), "function f() { return 1; }");
		// Flipping the low bit of the first byte makes the signature differ from the file's own,
		// so loadContract must return false.
		otherSign[0] ^= 1;
		assertFalse(manager.loadContract("other.js", otherSign, key, iv));
		assertEquals(List.of("calc.js"), manager.getContractList());

		manager.removeContract("calc.js");
		assertTrue(manager.getContractList().isEmpty());
		assertThrows(UnknownContractException.class, () -> manager.runFunction("calc.js", "add", 1, 1));
		assertThrows(UnknownContractException.class, () -> manager.getContractContext("calc.js"));
		// A contract is also looked up by a BigDecimal id; after removal that lookup fails the
		// same way as the name lookup.
		assertThrows(UnknownContractException.class, () -> manager.getContractContext(BigDecimal.ONE));
	}

	@Test
	void aContractDroppedInTheFolderIsLoadedAndDeletedUninstalled() throws Exception {
		Properties infos = new Properties();
		// The callback gets the contract path and returns a clone of infos with contractName set,
		// so each call gets its own copy and the shared infos stays unchanged.
		ContractManager manager = new ContractManager(logger, dir.toString(), path -> {
			Properties p = (Properties) infos.clone();
			p.setProperty("contractName", path);
			return p;
		});
		Path staged = dir.resolve("staging/twice.js");
		// The signature, key and IV are stored Base64-encoded and set before the file reaches the
		// contracts folder, so the callback already holds them when the manager reacts.
		infos.setProperty("signature", Base64.getEncoder().encodeToString(encrypted(staged, "function twice(x) { return 2 * x; }")));
		infos.setProperty("aesKey", Base64.getEncoder().encodeToString(key));
		infos.setProperty("aesIV", Base64.getEncoder().encodeToString(iv));

		Path contract = dir.resolve("contracts/twice.js");
		// The script is written in a staging folder and moved atomically, so the contracts folder
		// never shows a partly written file.
		Files.move(staged, contract, StandardCopyOption.ATOMIC_MOVE);
		// runFunction throws until the load has finished; the catch turns that into false so
		// waitUntil keeps polling.
		waitUntil("contract loaded", () -> {
			try {
				return manager.runFunction("twice.js", "twice", 21) instanceof Number;
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals(42, ((Number) manager.runFunction("twice.js", "twice", 21)).intValue());

		// Deleting the file alone must uninstall the contract; the list is polled until it is
		// empty.
		Files.delete(contract);
		waitUntil("contract removed", () -> manager.getContractList().isEmpty());
	}
}
