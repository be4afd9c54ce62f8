/*
 * Produces random material for AES: a 256-bit secret key from the platform KeyGenerator and a
 * 16-byte initialization vector from SecureRandom, with main printing the key length as a quick
 * check.
 */
package org.quateria.util.crypto.aes;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class AESKeyGenerator {

	public static byte[] getAESKey() throws NoSuchAlgorithmException {
		// Get the KeyGenerator
	     KeyGenerator keyGen = KeyGenerator.getInstance("AES");

	     // Keysize
	     keyGen.init(256);

	     // Generate Key
	     SecretKey secretKey = keyGen.generateKey();
	     // For a 256-bit key getEncoded returns the raw 32 key bytes.
	     return secretKey.getEncoded();
	}
	
	/* Get Initialization Vector */
	public static byte[] getIV(){
		// Generate IV
	    SecureRandom random = new SecureRandom();
	    // 16 bytes matches the AES block size, the IV length AES block modes need.
	    byte[] bytesIV = new byte[16];
	    random.nextBytes(bytesIV);
	    return bytesIV;
	}
	
	public static void main(String[] args){
		try {
			System.out.println(getAESKey().length);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

}
