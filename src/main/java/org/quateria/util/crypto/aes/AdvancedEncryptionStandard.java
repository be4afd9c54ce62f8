/*
 * Runs AES in CBC mode with PKCS5 padding through one helper that serves both directions and turns
 * any failure into a logged null. The file helper reads the whole file into memory, decrypts it
 * and turns that null into an IOException that names the file.
 */
package org.quateria.util.crypto.aes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.quateria.util.Logger;

/**
 * AES/CBC/PKCS5Padding. A failure is logged and gives null.
 */
public class AdvancedEncryptionStandard {

	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, Logger logger) {
		return run(Cipher.ENCRYPT_MODE, data, key, iv, logger);
	}

	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, Logger logger) {
		return run(Cipher.DECRYPT_MODE, data, key, iv, logger);
	}

	public static String decryptFileToString(byte[] key, byte[] iv, File file, Logger logger) throws IOException {
		byte[] plain = decrypt(Files.readAllBytes(file.toPath()), key, iv, logger);
		// A null from decrypt has already been logged, so only the file name is added here.
		if (plain == null) {
			throw new IOException("cannot decrypt " + file);
		}
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static byte[] run(int mode, byte[] data, byte[] key, byte[] iv, Logger logger) {
		try {
			// A new Cipher is made on every call, so calls share no cipher state. A key that is
			// not 16, 24 or 32 bytes, or an IV that is not 16 bytes, makes init throw, and the
			// catch below returns null.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			if (logger != null) {
				logger.log_srvMsg("QuateriaUtil", "AdvancedEncryptionStandard", Logger.ERR, e);
			}
			return null;
		}
	}
}
