/*
 * Creates an RSA 2048-bit key pair once per directory and stores each key as Base64 text of its
 * standard encoding: X.509 for the public key and PKCS#8 for the private key. It reads the keys
 * back as trimmed strings, and those strings are the form that encrypt and decrypt expect. Both
 * directions use RSA/ECB/PKCS1Padding.
 */
package org.quateria.util.crypto.rsa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA 2048 key pair kept as Base64 text files, and RSA encryption with those keys.
 */
public class RSAUtil {

	private static final String PUBLIC_KEY_FILE = "publicKey";
	private static final String PRIVATE_KEY_FILE = "privateKey";
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * Writes a new key pair into dir unless one is already there.
	 */
	public static void generateKeyPairFiles(String dir) throws NoSuchAlgorithmException, IOException {
		File publicFile = new File(dir, PUBLIC_KEY_FILE);
		File privateFile = new File(dir, PRIVATE_KEY_FILE);
		// Generation is skipped only when both files exist. If just one is present, a new pair
		// overwrites it, so the two files always hold matching keys.
		if (publicFile.exists() && privateFile.exists()) {
			return;
		}
		new File(dir).mkdirs();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		Files.write(publicFile.toPath(), Base64.getEncoder().encode(keyPair.getPublic().getEncoded()));
		Files.write(privateFile.toPath(), Base64.getEncoder().encode(keyPair.getPrivate().getEncoded()));
	}

	public static String readPublicKeyFromFile(String dir) throws IOException {
		// trim removes surrounding whitespace such as a trailing newline, which the basic Base64
		// decoder would reject.
		return Files.readString(new File(dir, PUBLIC_KEY_FILE).toPath(), StandardCharsets.US_ASCII).trim();
	}

	public static String readPrivateKeyFromFile(String dir) throws IOException {
		return Files.readString(new File(dir, PRIVATE_KEY_FILE).toPath(), StandardCharsets.US_ASCII).trim();
	}

	public static byte[] encrypt(byte[] data, String base64PublicKey) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		Key publicKey;
		try {
			publicKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// A malformed Base64 string or a bad key encoding comes out as one
			// InvalidKeyException.
			throw new InvalidKeyException(e);
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// With PKCS#1 padding and a 2048-bit key, at most 245 bytes fit in one call; longer data
		// throws IllegalBlockSizeException.
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(byte[] data, String base64PrivateKey) throws GeneralSecurityException {
		// Unlike encrypt, a bad Base64 string here throws IllegalArgumentException as it is, while
		// key errors come out as GeneralSecurityException.
		Key privateKey = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64PrivateKey)));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return cipher.doFinal(data);
	}
}
