package org.quateria.kalimamq.message;

import java.nio.ByteBuffer;

/**
 * CRC-64 of a message's frames, as 8 big-endian bytes.
 */
public class KCrc {

	private final long crc;

	public KCrc(byte[][] frames) {
		this(frames, frames.length);
	}

	/**
	 * @param n number of leading frames the CRC covers
	 */
	public KCrc(byte[][] frames, int n) {
		BytesArray bytesArray = new BytesArray();
		for (int i = 0; i < n; i++) {
			bytesArray.putBytes(frames[i]);
		}
		crc = bytesArray.crc64();
	}

	public byte[] get() {
		return ByteBuffer.allocate(8).putLong(crc).array();
	}
}
