/*
 * Checks how a KMsg is framed, encrypted, parsed back and serialized. sample() fills one message
 * through getMessage, and assertSameFrames compares messages frame by frame, which is how each
 * round trip is judged. The tests cover the length-prefixed byte form, AES encryption with the
 * right and a wrong key, rejection of forged headers, type and version packed into one byte,
 * KProps encoding with sign and check frames, vote messages, the stderr dump and
 * QuateriaSerializer for single messages and lists.
 */
package org.quateria.kalimamq.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.quateria.cache.lib.KMsg;
import org.quateria.cache.lib.KProps;
import org.quateria.cache.lib.QuateriaSerializer;
import org.quateria.util.crypto.aes.AESKeyGenerator;

class KMessageTest {

	private static KMsg sample() {
		KMsg msg = new KMsg(7);
		// KProps("-1") sets ttl to -1, which dump later prints as [ttl=-1;].
		msg.getMessage("device-1", KMessage.PUB, "/orders", "order/1", "value".getBytes(), new KProps("-1"));
		return msg;
	}

	private static void assertSameFrames(KMessage expected, KMessage actual) {
		assertEquals(expected.getFrames().length, actual.getFrames().length);
		for (int i = 0; i < expected.getFrames().length; i++) {
			assertArrayEquals(expected.getFrame(i), actual.getFrame(i), "frame " + i);
		}
	}

	@Test
	void plainBytesBuildBackTheSameMessage() {
		KMsg msg = sample();
		byte[] bytes = msg.getBytes();
		// The first four bytes hold the total length of the array, prefix included, as a
		// big-endian int.
		assertEquals(bytes.length, ByteBuffer.wrap(bytes).getInt());
		// The prefix is cut off before build, which takes the frame data only.
		KMsg back = KMsg.setMessage(KMessage.build(Arrays.copyOfRange(bytes, 4, bytes.length)));
		assertSameFrames(msg, back);
		assertEquals("order/1", back.getKey());
		assertEquals(7, back.getSequence());
		assertEquals(KMessage.PUB, back.getType());

		// a message built again with another key reads back the new key
		assertEquals("order/1", msg.getKey());
		msg.getMessage("device-1", KMessage.PUB, "/orders", "order/2", "value".getBytes(), new KProps("-1"));
		assertEquals("order/2", msg.getKey());
	}

	@Test
	void encryptedBytesDecryptOnlyWithTheirKey() throws Exception {
		KMsg msg = sample();
		byte[] key = AESKeyGenerator.getAESKey();
		byte[] iv = AESKeyGenerator.getIV();
		// The encrypted form also starts with its own total length.
		byte[] encrypted = msg.getEncryptedBytes(key, iv, null);
		assertEquals(encrypted.length, ByteBuffer.wrap(encrypted).getInt());
		assertSameFrames(msg, KMessage.decrypt(key, iv, encrypted, null));
		// a wrong key mostly fails the padding check; when it passes, what it gives is no message
		KMessage wrong;
		try {
			wrong = KMessage.decrypt(AESKeyGenerator.getAESKey(), iv, encrypted, null);
		} catch (IllegalArgumentException e) {
			wrong = null;
		}
		assertTrue(wrong == null || !Arrays.deepEquals(msg.getFrames(), wrong.getFrames()));
	}

	@Test
	void forgedHeadersAreRejected() {
		// In the unprefixed data, the int at offset 4 holds the frame count and the int at offset
		// 8 the first frame size, which the forgeries below overwrite.
		byte[] data = sample().getByteArray();
		// a frame size past the data
		byte[] tooLong = data.clone();
		// A first frame claiming the whole data length cannot fit after the header, so build must
		// throw instead of reading past the end.
		ByteBuffer.wrap(tooLong).putInt(8, data.length);
		assertThrows(IllegalArgumentException.class, () -> KMessage.build(tooLong));
		// more frames announced than sizes given
		byte[] tooFewSizes = data.clone();
		ByteBuffer.wrap(tooFewSizes).putInt(4, 1000);
		assertThrows(IllegalArgumentException.class, () -> KMessage.build(tooFewSizes));
		// a header cut short
		assertThrows(IllegalArgumentException.class, () -> KMessage.build(new byte[] { 0, 0, 0 }));
	}

	@Test
	void typeAndVersionShareOneByte() {
		// The type sits in the high nibble and the version in the low one: PUB is written as 0x80
		// and JOIN as 0xF0, both with version 0.
		assertEquals((byte) 0x80, KMessage.encodeType(KMessage.PUB));
		assertEquals((byte) 0xF0, KMessage.encodeType(KMessage.JOIN));
		// All 16 values that fit in a nibble survive encode and decode.
		for (byte type = 0; type < 16; type++) {
			assertEquals(type, KMessage.decodeType(KMessage.encodeType(type)));
		}
		// 0xF3 decodes to type 0xF (JOIN) and version 3, whose major and minor parts are each 1.
		assertEquals(KMessage.JOIN, KMessage.decodeType((byte) 0xF3));
		assertEquals(3, KMessage.getVer((byte) 0xF3));
		assertEquals(1, KMessage.getMajver(3));
		assertEquals(1, KMessage.getMinver(3));
		assertTrue(KMessage.sameVersion(KMessage.encodeType(KMessage.SUB)));
		// 0x91 carries version 1 where encodeType writes 0, so it counts as another version.
		assertFalse(KMessage.sameVersion((byte) 0x91));

		KMsg msg = sample();
		// Each message kind is decided by type alone: PUB is data, NODEACTION a request and
		// VOTERES a vote.
		assertTrue(msg.isDataMessage());
		msg.setType(KMessage.NODEACTION);
		assertTrue(msg.isRequestMessage());
		msg.setType(KMessage.VOTERES);
		assertTrue(msg.isVoteMessage());
	}

	@Test
	void propsSignAndCheckFrames() {
		KProps props = new KProps("30");
		// The formatted value "ann-7" is then replaced by "bob", so only the last setProp for a
		// key survives.
		props.setProp("user", "%s-%d", "ann", 7);
		props.setProp("user", "bob");
		props.setProp("city", "Köln");
		KMsg msg = new KMsg(1);
		msg.getMessage("dev", KMessage.PUB, "/a", "k", "body".getBytes(), props);
		// two messages with the same content get different signs
		KMsg twin = new KMsg(1);
		twin.getMessage("dev", KMessage.PUB, "/a", "k", "body".getBytes(), props);
		// Identical content still gives different signs, so a sign cannot be predicted from the
		// content alone.
		assertFalse(Arrays.equals(msg.getSign(), twin.getSign()));
		// a tampered frame no longer matches the check frame
		msg.setBody("forged".getBytes());
		// The check is recomputed over the frames after the body changed and no longer equals the
		// stored check frame.
		assertFalse(Arrays.equals(new KCrc(msg.getFrames(), KMsg.FRAME_CHECK).get(), msg.getCheck()));

		// values of several UTF-8 bytes, and removals: the encoded props hold exactly the lines left
		props.removeProp("ttl", "");
		props.removeProp("missing", "");
		byte[] encoded = props.encodeProps();
		// Lines come in no fixed order, so they are compared as a set; "Köln" needs two UTF-8
		// bytes for ö and still reads back intact.
		assertEquals(Set.of("user=bob", "city=Köln"), Set.of(new String(encoded, KProps.CHARSET).split("\n")));
		assertEquals(Map.of("user", "bob", "city", "Köln"), new KProps().decodeProps(encoded));
		// a skipped line, a repeated key and no last newline: the encoding holds the lines kept
		KProps decoded = new KProps();
		// "no line" has no '=' and is skipped, the later a=2 replaces a=1, and the last line is
		// read without a closing newline.
		decoded.decodeProps("a=1\nno line\na=2".getBytes(KProps.CHARSET));
		// The encoding ends every kept line with a newline.
		assertEquals("a=2\n", new String(decoded.encodeProps(), KProps.CHARSET));
	}

	@Test
	void voteDumpAndSerializer() {
		KMsg vote = new KMsg(3);
		// A true vote gives a body of {1}; the node name "node-2" becomes the key "/node-2", and
		// the empty leader is stored as a single space.
		vote.voteBuilder(KMessage.VOTERESP, "/cluster", "node-2", "", true, 4, 10, 20);
		assertEquals(KMessage.VOTERESP, vote.getType());
		assertEquals("/node-2", vote.getKey());
		assertEquals(" ", vote.getProp("currentLeader"));
		assertEquals("20", vote.getProp("totalSumSequences"));
		assertEquals(4, vote.getTerm());
		assertArrayEquals(new byte[] { 1 }, vote.getBody());

		PrintStream err = System.err;
		ByteArrayOutputStream dumped = new ByteArrayOutputStream();
		// dump writes to System.err, so the stream is swapped for the call and restored in finally
		// even if dump throws.
		System.setErr(new PrintStream(dumped));
		try {
			sample().dump();
		} finally {
			System.setErr(err);
		}
		// The dump line shows sequence, key, body size 5, the props and then the body in hex.
		assertTrue(dumped.toString().startsWith("[seq:7][getKey:order/1][size:5] [ttl=-1;]76616C7565"));

		QuateriaSerializer serializer = new QuateriaSerializer();
		KMsg msg = sample();
		assertSameFrames(msg, serializer.deserialize(serializer.serialize(msg)));
		ArrayList<KMsg> list = new ArrayList<>(List.of(msg, vote));
		// A list round trip keeps its order, so the vote comes back second.
		ArrayList<KMsg> back = serializer.deserializeArrayList(serializer.serializeArrayList(list));
		assertEquals(2, back.size());
		assertSameFrames(vote, back.get(1));
	}
}
