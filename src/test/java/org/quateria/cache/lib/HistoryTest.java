/*
 * Tests History, which keeps messages per base and address in date-named files under histo/ and
 * reads them back by sequence, by page, by date and through searches saved under an id. A helper
 * builds each message with a date property and a time derived from its sequence, so date queries
 * have known answers. One test chains hashes through the check frame, then edits a stored line to
 * show that the chain check fails.
 */
package org.quateria.cache.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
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
		// The time is 1200, then the sequence's last digit, then 0: sequence 3 gives 120030, so
		// the times step by ten seconds.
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
		// true reverses the page so the newest message comes first.
		assertEquals(List.of("k1", "k0"), keys(history.getLastPage("base", "/t", 3, true)));

		// a new History finds the files already written
		History reopened = new History(dir.toString());
		// Sequence 5 is accepted because the reopened History continues from the sequence 4
		// already on disk.
		assertTrue(reopened.histo_srvMsg("base", "/t", message(5, "261218")));
		assertEquals("k5", reopened.getMsgFromSequence("base", "/t", 5).getKey());
	}

	@Test
	void theLastSearchPageHoldsPageSizeMessages() {
		History history = new History(dir.toString());
		for (int i = 0; i < 50; i++) {
			history.histo_srvMsg("base", "/t", message(i, "261218"));
		}
		// Searches sequences 0 to 49 and keeps the result under id u for the page calls below.
		history.getMsgFromSequence("base", "/t", 0, 49, "u");
		List<String> last = keys(history.getLastSearch(25, "u"));
		assertEquals(25, last.size());
		// Fifty results in pages of 25 put k25 through k49 on the last page.
		assertEquals(List.of("k25", "k49"), List.of(last.get(0), last.get(24)));
		// by 20, the last page holds 10 and the page before it the 20 before those
		assertEquals(10, history.getLastSearch(20, "u").size());
		List<String> before = keys(history.getSearchData("previous", 20, "u"));
		assertEquals(List.of("k20", "k39"), List.of(before.get(0), before.get(19)));
	}

	@Test
	void rangesDatesSearchPagesAndTheHashChain() throws Exception {
		History history = new History(dir.toString());
		byte[] lastHash = new byte[32];
		for (int i = 0; i < 6; i++) {
			// Sequences 0 to 2 are dated 261217 and 3 to 5 are dated 261218, so they go to two
			// files.
			KMsg msg = message(i, i < 3 ? "261217" : "261218");
			// the check frame chains the hash of each message to the one before
			msg.setCheck(lastHash);
			lastHash = new Hash(msg.getFrames()).getHash();
			// The hash is taken over the frames while the check frame holds the previous hash,
			// then stored in that frame, so each hash covers the one before; constructHeader
			// follows because the frames changed.
			msg.setCheck(lastHash);
			msg.constructHeader();
			assertTrue(history.histo_srvMsg("base", "/t", msg));
		}
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");

		assertEquals(List.of("k1", "k2", "k3", "k4"), keys(history.getMsgFromSequence("base", "/t", 1, 4, "u1")));
		assertEquals(List.of("k3", "k4"), keys(history.getNext("base", "/t", 2, 2)));
		assertEquals(List.of("k2", "k3"), keys(history.getPrevious("base", "/t", 4, 2)));
		assertEquals(List.of("k4", "k5"), keys(history.getFromLastSequence("base", "/t", 2, false)));
		// Only k0 to k2 are returned, so this single-date query covers just the day 261217.
		assertEquals(List.of("k0", "k1", "k2"), keys(history.getMsgByDate("base", "/t", format.parse("261217000000"), "u2")));
		// The range runs from 12:00:10 on 261217 to 12:00:30 on 261218, giving k1, k2 and k3; both
		// ends are included.
		assertEquals(List.of("k1", "k2", "k3"), keys(history.getMsgByDate("base", "/t",
				format.parse("261217120010"), format.parse("261218120030"), "u2")));

		history.getMsgFromSequence("base", "/t", 0, 5, "u3");
		assertEquals(List.of("k0", "k1", "k2", "k3"), keys(history.getFirstSearch(4, "u3")));
		assertEquals(List.of("k4", "k5"), keys(history.getSearchData("next", 4, "u3")));
		assertEquals(List.of("k4", "k5"), keys(history.getLastSearch(4, "u3")));
		// The export body holds the number of results, six here.
		assertEquals("6", new String(history.getExportSearch("u3").getBody()));

		assertArrayEquals(lastHash, history.getLastHash("base", "/t"));
		assertTrue(history.checkAllHashs("base", "/t"));
		// a message changed in its file breaks the chain
		Path file = dir.resolve("histo/base/t.261217");
		List<String> lines = Files.readAllLines(file);
		// The second line of the 261217 file is split on tabs; its fifth field is the Base64 of
		// the whole stored message.
		String[] fields = lines.get(1).split("\t");
		KMsg forged = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(fields[4])));
		forged.setBody("forged".getBytes());
		// After the body changes, rebuilding the header keeps the message readable, but its hash
		// no longer matches the stored chain.
		forged.constructHeader();
		fields[4] = Base64.getEncoder().encodeToString(forged.getByteArray());
		lines.set(1, String.join("\t", fields));
		Files.write(file, lines);
		assertFalse(history.checkAllHashs("base", "/t"));
	}
}
