/*
 * Holds a message as an ordered array of byte frames plus a Header that records how many frames
 * there are and how long each one is, and converts the message to and from wire bytes. When
 * sending, the header bytes are followed by the concatenated frames, and the result either gets a
 * 4-byte total-length prefix or is encrypted with AES or RSA and then prefixed. When receiving,
 * decrypt strips the prefix, and build parses the header, validates it with checkHeader and slices
 * out the frames. The header is not kept in step with the frames automatically: constructHeader
 * must run after the frames change, and setHeader clears the frame array so that setFrame can
 * refill it. The first byte of frame 1 packs the message type into its high nibble and the
 * protocol version into its low nibble.
 */
package org.quateria.kalimamq.message;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.quateria.util.Logger;
import org.quateria.util.crypto.aes.AdvancedEncryptionStandard;
import org.quateria.util.crypto.rsa.RSAUtil;

/**
 * KMessage represents the message structure used in message queues.
 * It has two parts: the headers contain property descriptions such as the numbers of frames and the size of each frame.
 * The frames which composes the message. Every frame follows the other in the order of the array.
 */
public class KMessage implements Serializable {

	private static final long serialVersionUID = -5390152673378532867L;
	/**
	 * These message type codes are stored in the high nibble of the type byte by encodeType, so
	 * each one must fit in 0..15.
	 */
	public final static byte VOTEREQ = 0;
	public final static byte VOTERESP = 1;
	public final static byte VOTEAYT = 2;
	public final static byte VOTEIHY = 3;
	public final static byte VOTERES = 4;
	public final static byte ADMIN = 5;
	public final static byte AYT = 6;
	public final static byte IHY = 7;
	public final static byte PUB = 8;
	public final static byte SUB = 9;
	public final static byte SNAPSHOTREQ = 10;
	public final static byte NODEACTION = 11;
	public final static byte REQUEST_PUB = 12;
	public final static byte SNAPSHOTRESP = 13;
	public final static byte LEADER_PUB = 14;
	public final static byte JOIN = 15;
	/**
	 * These use the values 0 and 1, the same as VOTEREQ and VOTERESP, so they can be told apart
	 * from those only by where they are used, not by value.
	 */
	public final static byte JOIN_REQ = 0;
	public final static byte JOIN_RES = 1;

	/**
	 * These are frame indexes, and several names share a slot (2, 3 and 4 each have more than one
	 * name), so which meaning a slot has depends on the message type.
	 */
	public final static int FRAME_DEVICE_ID = 0;

	public final static int FRAME_TYPE = 1;
	public final static int FRAME_ADDRESS = 2;
	public final static int FRAME_SERIALID = 2;
	public final static int FRAME_PUBLIC_KEY = 4;
	public final static int FRAME_SESSION_KEY = 4;
	public final static int FRAME_SUB_TYPE = 3;
	public final static int FRAME_SNASPHOT_TYPE = 3;

	public final static int FRAME_IV = 5;

	public final static int NODEACTION_REQUEST = 2;
	public final static int NODEACTION_FILENAME = 3;

	public final static int FRAME_WATCHDOG = 3;

	/**
	 * This version goes into the low nibble of every encoded type byte, with minver in bit 0 and
	 * majver in the bits above it.
	 */
	public final static int majver = 0;
	public final static int minver = 0;

	/**
	 * Only constructHeader or build bring this in line with frames; changing the frames afterwards
	 * leaves it stale.
	 */
	public Header header;
	public byte[][] frames;

	public KMessage() {
		super();
	}

	/**
	 * The header is built from the given frames at once, so every frame must be non-null.
	 */
	public KMessage(byte[][] frames) {
		super();

		this.setFrames(frames);
		this.constructHeader();
	}

	/**
	 * Rebuilds the header from the current frames and replaces any header set earlier; the header
	 * size is 4 * (2 + frame count), so three frames give 20 bytes.
	 */
	public void constructHeader() {
		header = new Header();
		header.setNbFrames(frames.length);
		int sizes[] = new int[frames.length];
		for (int i = 0; i < frames.length; i++) {
			sizes[i] = frames[i].length;
		}
		header.setSizes(sizes);
		header.setHeaderSize(4 * (2 + header.getNbFrames()));
	}

	public Header getHeader() {
		return header;
	}

	/**
	 * Replaces the frames with an empty array sized to the header's frame count, which drops any
	 * earlier frames and leaves each slot null until setFrame fills it, as build does.
	 */
	public void setHeader(Header header) {
		this.header = header;
		frames = new byte[header.getNbFrames()][];
	}

	public byte[][] getFrames() {
		return frames;
	}

	public byte[] getFrame(int i) {
		return frames[i];
	}

	public void setFrame(int i, byte[] data) {
		frames[i] = data;
	}

	public void setFrames(byte[][] msg_frames) {
		frames = msg_frames;
	}

	public byte[] getPublicKey() {
		return frames[FRAME_PUBLIC_KEY];
	}

	public String getBase64PublicKey() {
		return Base64.getEncoder().encodeToString(frames[KMessage.FRAME_PUBLIC_KEY]);
	}

	/**
	 * Writes into frame 4, the same slot as FRAME_SESSION_KEY, so the array must already hold at
	 * least five frames.
	 */
	public void setPublicKey(byte[] uuid) {
		frames[FRAME_PUBLIC_KEY] = uuid;
	}

	/**
	 * Joins the frames back to back with no separators, so their boundaries can be recovered only
	 * from the header sizes; for example, frames of 2, 3 and 5 bytes give 10 bytes.
	 */
	public byte[] getKMessageBytes() {
		int totalSize = 0;
		for (byte[] frame : frames) {
			totalSize += frame.length;
		}
		byte concatFrames[] = new byte[totalSize];
		int index = 0;
		for (byte[] frame : frames) {
			System.arraycopy(frame, 0, concatFrames, index, frame.length);
			index += frame.length;
		}

		return concatFrames;
	}

	/**
	 * Puts a 4-byte big-endian length in front of header plus frames, and that length counts the
	 * prefix itself: a 20-byte header and 30 bytes of frames give 54 bytes, with the prefix
	 * holding 54. The stored header is used as it is, so it must match the frames.
	 */
	public byte[] getBytes() {
		byte[] frames = getKMessageBytes();
		byte[] header = this.header.headerToArray();

		byte[] concatFrames = new byte[frames.length + header.length + 4];
		System.arraycopy(ByteBuffer.allocate(4).putInt(concatFrames.length).array(), 0, concatFrames, 0, 4);
		System.arraycopy(header, 0, concatFrames, 4, header.length);
		System.arraycopy(frames, 0, concatFrames, 4 + header.length, frames.length);

		return concatFrames;
	}

	/**
	 * Uses the same layout as getBytes but without the length prefix, which is the form build
	 * parses.
	 */
	public byte[] getByteArray() {
		byte[] frames = getKMessageBytes();
		byte[] header = this.header.headerToArray();

		byte[] concatFrames = new byte[frames.length + header.length];

		System.arraycopy(header, 0, concatFrames, 0, header.length);
		System.arraycopy(frames, 0, concatFrames, header.length, frames.length);

		return concatFrames;
	}

	/**
	 * Encrypts the unprefixed header-plus-frames bytes with AES; encrypt then adds the length
	 * prefix around the ciphertext.
	 */
	public byte[] getEncryptedBytes(byte[] encryptionKey, byte[] iv, Logger logger) {
		byte[] frames = getKMessageBytes();
		byte[] header = this.header.headerToArray();

		byte[] concatFrames = new byte[frames.length + header.length];
		System.arraycopy(header, 0, concatFrames, 0, header.length);
		System.arraycopy(frames, 0, concatFrames, header.length, frames.length);

		return encrypt(encryptionKey, concatFrames, iv, logger);
	}

	/**
	 * Takes the same input as getEncryptedBytes but encrypts it with RSA, passing the public key
	 * to RSAUtil as a Base64 string; any crypto exception goes straight to the caller.
	 */
	public byte[] getAsymetricEncryptedBytes(byte[] publicKey) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] frames = getKMessageBytes();
		byte[] header = this.header.headerToArray();

		byte[] concatFrames = new byte[frames.length + header.length];
		System.arraycopy(header, 0, concatFrames, 0, header.length);
		System.arraycopy(frames, 0, concatFrames, header.length, frames.length);

		return asymetricEncrypt(publicKey, concatFrames);
	}

	/**
	 * The prefix counts its own 4 bytes plus the ciphertext, so a 48-byte ciphertext gives a
	 * 52-byte result whose first int is 52.
	 */
	public static byte[] encrypt(byte[] encryptionKey, byte[] toEncrypt, byte[] iv, Logger logger) {
		byte[] encryptedBytes = AdvancedEncryptionStandard.encrypt(toEncrypt, encryptionKey, iv, logger);

		byte[] encryptedMessage = new byte[encryptedBytes.length + 4];
		System.arraycopy(ByteBuffer.allocate(4).putInt(encryptedMessage.length).array(), 0, encryptedMessage, 0, 4);
		System.arraycopy(encryptedBytes, 0, encryptedMessage, 4, encryptedBytes.length);

		return encryptedMessage;
	}

	public static byte[] asymetricEncrypt(byte[] publicKey, byte[] toEncrypt) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] encryptedBytes = RSAUtil.encrypt(toEncrypt, Base64.getEncoder().encodeToString(publicKey));

		byte[] encryptedMessage = new byte[encryptedBytes.length + 4];
		System.arraycopy(ByteBuffer.allocate(4).putInt(encryptedMessage.length).array(), 0, encryptedMessage, 0, 4);
		System.arraycopy(encryptedBytes, 0, encryptedMessage, 4, encryptedBytes.length);

		return encryptedMessage;
	}

	/**
	 * Drops the 4-byte prefix without checking its value, then decrypts the rest and parses it; it
	 * returns null when the AES helper returns null, and build may throw if the header is
	 * malformed.
	 */
	public static KMessage decrypt(byte[] encryptionKey, byte[] iv, byte[] toDecrypt, Logger logger) {
		byte[] decryptedBytes = AdvancedEncryptionStandard.decrypt(
				Arrays.copyOfRange(toDecrypt, 4, toDecrypt.length), encryptionKey, iv, logger);
		if (decryptedBytes == null) {
			return null;
		}
		return build(decryptedBytes);
	}

	/**
	 * Expects the header followed by the frames with no length prefix, as produced by getByteArray
	 * or by decryption.
	 */
	public static KMessage build(byte[] data) {
		Header header = new Header(data);
		checkHeader(header, data.length);
		KMessage kMessage = new KMessage();
		kMessage.setHeader(header);

		data = Arrays.copyOfRange(data, kMessage.getHeader().getHeaderSize(), data.length);
		for (int i = 0; i < kMessage.getHeader().getNbFrames(); i++) {
			// Takes the first sizes[i] bytes and then drops them from data, so frames are read in
			// header order; checkHeader has already made sure each size fits, so copyOf never
			// pads.
			byte frame[] = Arrays.copyOf(data, kMessage.getHeader().getSizes()[i]);
			kMessage.setFrame(i, frame);
			data = Arrays.copyOfRange(data, frame.length, data.length);
		}

		return kMessage;
	}

	/**
	 * Throws IllegalArgumentException unless the header size and every frame size, taken in order,
	 * fit inside the data length. For example, a length of 50 with a 20-byte header leaves 30;
	 * sizes of 10 and then 25 fail on the second, since only 20 bytes remain. Trailing bytes and
	 * extra entries in sizes are allowed.
	 */
	private static void checkHeader(Header header, int length) {
		int headerSize = header.getHeaderSize();
		int nbFrames = header.getNbFrames();
		int[] sizes = header.getSizes();
		if (headerSize < 0 || headerSize > length || nbFrames < 0 || sizes == null || sizes.length < nbFrames) {
			throw new IllegalArgumentException("Invalid message header");
		}
		long remaining = (long) length - headerSize;
		for (int i = 0; i < nbFrames; i++) {
			if (sizes[i] < 0 || sizes[i] > remaining) {
				throw new IllegalArgumentException("Invalid frame size in message header");
			}
			remaining -= sizes[i];
		}
	}

	/**
	 * Calls constructHeader first, so as a side effect it replaces the stored header with one
	 * rebuilt from the frames, and every frame must be non-null. Bytes are printed as signed
	 * decimals, and frames are separated by a slash.
	 */
	@Override
	public String toString() {
		constructHeader();

		String s = "Message [header=";

		byte[] b = header.headerToArray();
		for (int i = 0; i < b.length; i++) {
			s += b[i] + ",";
		}

		s += " frames=";
		for (int i = 0; i < frames.length; i++) {
			for (int j = 0; j < frames[i].length; j++) {
				s += frames[i][j] + ",";
			}
			s += "/";
		}

		s += "]";
		return s;
	}

	/**
	 * encodeType used to encode the message type and the version of the protocol
	 * 
	 */
	public static byte encodeType(int mestype) {

		// Forms the low nibble as majver*2 + minver; with both at 0 the type byte is mestype << 4,
		// so PUB (8) becomes 0x80, which is stored as -128.
		int ver = majver;
		ver = ver << 1;
		ver += minver;
		return (byte) ((mestype << 4) + ver);
	}

	/**
	 * get the type of the byte
	 * 
	 */
	public static byte decodeType(byte bhead) {
		// Masking with 0xFF undoes sign extension, so -128 becomes 128; the OR with 0x0F only sets
		// bits that the shift then discards, which leaves the high nibble, so 0x80 gives 8.
		int ihead = ((int) bhead) & 0xFF;
		ihead = ihead | 0x0F;
		byte btype = (byte) (ihead >>> 4);
		return btype;
	}

	public byte getType() {
		return decodeType(frames[KMessage.FRAME_TYPE][0]);
	}

	/**
	 * The type frame must already hold at least one byte; the whole byte is overwritten, version
	 * bits included.
	 */
	public void setType(byte type) {
		frames[KMessage.FRAME_TYPE][0] = encodeType(type);
	}

	public static int getMinver(int ver) {
		return (ver & 0x1);
	}

	public static int getMajver(int ver) {
		return (ver >>> 1);
	}

	public static int getVer(byte bhead) {
		// The OR with 0xF0 is cleared again by the & 0xF, so the result is the low nibble: 0x80
		// gives 0.
		int ihead = ((int) bhead) & 0xFF;
		ihead = ihead | 0xF0;
		ihead = ihead & 0xF;
		return ihead;
	}

	public static boolean sameVersion(byte bhead) {
		int ver = getVer(bhead);
		if (getMajver(ver) != majver)
			return false;
		if (getMinver(ver) != minver)
			return false;
		return true;
	}

	public int getMinver() {
		int ver = KMessage.getVer(frames[KMessage.FRAME_TYPE][0]);
		return getMinver(ver);
	}

	public int getMajver() {
		int ver = KMessage.getVer(frames[KMessage.FRAME_TYPE][0]);
		return getMajver(ver);
	}

	/**
	 * Compares the full getBytes output, header included, so two messages with identical frames
	 * but different stored headers compare unequal.
	 */
	public boolean areAquals(KMessage o) {
		return Arrays.equals(this.getBytes(), o.getBytes());
	}

	public String getSerialID() {
		return new String(frames[FRAME_SERIALID], Charset.forName("UTF-8"));
	}

	public boolean isVoteMessage() {
		byte type = getType();
		return type == VOTEREQ || type == VOTERESP || type == VOTEAYT || type == VOTEIHY || type == VOTERES;
	}

	public boolean isRequestMessage() {
		byte type = getType();
		return type == ADMIN || type == NODEACTION;
	}

	/**
	 * AYT, IHY, REQUEST_PUB and JOIN belong to none of the vote, request or data groups.
	 */
	public boolean isDataMessage() {
		byte type = getType();
		return type == SUB || type == PUB || type == SNAPSHOTRESP || type == SNAPSHOTREQ || type == LEADER_PUB;
	}

	/**
	 * Decodes with the platform default charset, whereas getSerialID always uses UTF-8.
	 */
	public String getDeviceId() {
		return new String(getFrame(FRAME_DEVICE_ID));
	}

}
