package org.quateria.kalimamq.message;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Message header: big-endian ints headerSize, nbFrames, then the size of each frame.
 */
public class Header implements Serializable {

	private static final long serialVersionUID = 4618027415523457341L;

	private int headerSize;
	private int nbFrames;
	private int[] sizes;

	public Header() {
		super();
	}

	/**
	 * Reads a header back from data. A header cut short keeps -1 for what it lacks, and only the
	 * sizes found both within headerSize and within data are read.
	 */
	public Header(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		headerSize = data.length >= 4 ? buffer.getInt() : -1;
		nbFrames = data.length >= 8 ? buffer.getInt() : -1;
		int available = (Math.min(headerSize, data.length) - 8) / 4;
		sizes = new int[Math.max(0, Math.min(nbFrames, available))];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = buffer.getInt();
		}
	}

	public byte[] headerToArray() {
		ByteBuffer buffer = ByteBuffer.allocate(4 * (2 + nbFrames));
		buffer.putInt(headerSize);
		buffer.putInt(nbFrames);
		for (int i = 0; i < nbFrames; i++) {
			buffer.putInt(sizes[i]);
		}
		return buffer.array();
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}

	public int getNbFrames() {
		return nbFrames;
	}

	public void setNbFrames(int nbFrames) {
		this.nbFrames = nbFrames;
	}

	public int[] getSizes() {
		return sizes;
	}

	public void setSizes(int[] sizes) {
		this.sizes = sizes;
	}
}
