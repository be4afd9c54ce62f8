/*
 * Computes one SHA-256 digest over a list of byte frames by joining them end to end in their given
 * order and hashing that single buffer.
 */
package org.quateria.cache.lib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {
private byte[] hash=new byte[32]; // SHA-256 is 32 bytes

	public Hash(byte[][] frames) throws NoSuchAlgorithmException{
		
		int totalSize = 0;
        for (byte[] frame : frames) {
            totalSize += frame.length;
        }

        // No lengths or separators are added, so the same bytes split differently across frames,
        // such as {ab},{c} and {a},{bc}, give the same digest.
        byte[] concatFrames = new byte[totalSize];
        int index = 0;
        for (byte[] frame : frames) {
            System.arraycopy(frame, 0, concatFrames, index, frame.length);
            index += frame.length;
        }
        // Calculer le hachage SHA-256
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        hash= digest.digest(concatFrames);
	}
	public byte[] getHash() {
		return hash;
	}
}
