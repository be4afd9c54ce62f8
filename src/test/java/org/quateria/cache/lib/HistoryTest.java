package org.quateria.cache.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.message.KMessage;

class HistoryTest {

	@TempDir
	Path dir;

	static KMsg message(long sequence, String date) {
		KMsg msg = new KMsg(sequence);
		msg.setProp("date", "%s", date);
		msg.setProp("time", "%s", "1200" + sequence % 10 + "0");
		msg.getMessage("dev", KMessage.PUB, "/t", "k" + sequence, ("v" + sequence).getBytes(), msg.getProps());
		return msg;
	}

	static List<String> keys(List<KMsg> msgs) {
		return msgs.stream().map(KMsg::getKey).collect(Collectors.toList());
	}

	@Test
	void writtenMessagesAreReadBySequenceAndLastPage() {
		History history = new History(dir.toString());
		for (int i = 0; i < 5; i++) {
			assertTrue(history.histo_srvMsg("base", "/t", message(i, "261218")));
		}
		// a message out of sequence is refused
		assertFalse(history.histo_srvMsg("base", "/t", message(9, "261218")));

		assertEquals("k3", history.getMsgFromSequence("base", "/t", 3).getKey());
		// pages run from the newest message, so the last one holds the oldest: 5 messages by 3
		assertEquals(List.of("k0", "k1"), keys(history.getLastPage("base", "/t", 3, false)));
		assertEquals(List.of("k1", "k0"), keys(history.getLastPage("base", "/t", 3, true)));

		// a new History finds the files already written
		History reopened = new History(dir.toString());
		assertTrue(reopened.histo_srvMsg("base", "/t", message(5, "261218")));
		assertEquals("k5", reopened.getMsgFromSequence("base", "/t", 5).getKey());
	}
}
