package org.quateria.kalimamq.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.quateria.cache.lib.KMsg;
import org.quateria.cache.lib.KProps;
import org.quateria.util.crypto.aes.AESKeyGenerator;

class KMessageTest {

	private static KMsg sample() {
		KMsg msg = new KMsg(7);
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
		assertEquals(bytes.length, ByteBuffer.wrap(bytes).getInt());
		KMsg back = KMsg.setMessage(KMessage.build(Arrays.copyOfRange(bytes, 4, bytes.length)));
		assertSameFrames(msg, back);
		assertEquals("order/1", back.getKey());
		assertEquals(7, back.getSequence());
		assertEquals(KMessage.PUB, back.getType());
	}

	@Test
	void encryptedBytesDecryptOnlyWithTheirKey() throws Exception {
		KMsg msg = sample();
		byte[] key = AESKeyGenerator.getAESKey();
		byte[] iv = AESKeyGenerator.getIV();
		byte[] encrypted = msg.getEncryptedBytes(key, iv, null);
		assertEquals(encrypted.length, ByteBuffer.wrap(encrypted).getInt());
		assertSameFrames(msg, KMessage.decrypt(key, iv, encrypted, null));
		assertNull(KMessage.decrypt(AESKeyGenerator.getAESKey(), iv, encrypted, null));
	}

	@Test
	void forgedHeadersAreRejected() {
		byte[] data = sample().getByteArray();
		// a frame size past the data
		byte[] tooLong = data.clone();
		ByteBuffer.wrap(tooLong).putInt(8, data.length);
		assertThrows(IllegalArgumentException.class, () -> KMessage.build(tooLong));
		// more frames announced than sizes given
		byte[] tooFewSizes = data.clone();
		ByteBuffer.wrap(tooFewSizes).putInt(4, 1000);
		assertThrows(IllegalArgumentException.class, () -> KMessage.build(tooFewSizes));
		// a header cut short
		assertThrows(IllegalArgumentException.class, () -> KMessage.build(new byte[] { 0, 0, 0 }));
	}
}
