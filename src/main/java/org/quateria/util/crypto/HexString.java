/*
 * Writes each byte as two uppercase hex digits (-1 gives FF) and parses such text back, two
 * characters per byte.
 */
package org.quateria.util.crypto;

/**
 * Converts bytes to their hexadecimal text and back.
 */
public class HexString {

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public static byte[] hexStrToByte(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// With an odd-length input the last character is ignored, because the array holds
			// length / 2 bytes.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
