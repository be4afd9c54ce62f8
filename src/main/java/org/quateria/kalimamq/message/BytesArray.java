package org.quateria.kalimamq.message;

import java.io.ByteArrayOutputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

import org.quateria.util.crypto.HexString;

/**
 * A growable byte buffer with a CRC-64 (ECMA-182 polynomial) over all the bytes put in it.
 */
public class BytesArray {

	private static final long POLY = 0x42F0E1EBA9EA3693L;
	private static final long[] TABLE = new long[256];

	static {
		for (int i = 0; i < 256; i++) {
			long crc = (long) i << 56;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000000000000000L) != 0 ? (crc << 1) ^ POLY : crc << 1;
			}
			TABLE[i] = crc;
		}
	}

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void putBytes(byte[] data) {
		bytes.writeBytes(data);
	}

	public long crc64() {
		long crc = 0;
		for (byte b : bytes.toByteArray()) {
			crc = TABLE[(int) ((crc >>> 56) ^ b) & 0xFF] ^ (crc << 8);
		}
		return crc;
	}

	/**
	 * @param generateMacAddr true for a random id instead of this machine's MAC address
	 * @return the MAC address in hexadecimal, or a random UUID when asked or when none is found
	 */
	public static Object getDevID(boolean generateMacAddr) {
		if (!generateMacAddr) {
			try {
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					byte[] mac = ni.getHardwareAddress();
					if (!ni.isLoopback() && mac != null && mac.length > 0) {
						return HexString.toHexString(mac);
					}
				}
			} catch (Exception e) {
				// no readable interface: fall back to a random id
			}
		}
		return UUID.randomUUID();
	}
}
