/*
 * Tests MemCache directly: a newer message replaces the entry for its key, a remove relinks the
 * sequence chain, snapshot messages are ignored and pending leader messages must follow the cache
 * sequence. A second test feeds a notary-mode Clone leader and client copies of the same messages.
 * It checks that the clone's listener gets each message only once both copies are in, and in
 * sequence order. Leader publications and client messages carrying ttld each need only one copy.
 */
package org.quateria.cache.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quateria.kalimamq.nodelib.Nodes.properties;

import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.Logger;

class MemCacheTest {

	@TempDir
	Path dir;

	static KMsg put(String key, String body, long sequence, long previous) {
		KMsg msg = new KMsg(sequence);
		msg.setPrevious(previous);
		msg.getMessage("dev", KMessage.PUB, "/t", key, body.getBytes(), new KProps("-1"));
		return msg;
	}

	@Test
	void storeUpdateAndRemoveKeepSequencesLinked() {
		MemCache cache = new MemCache("/t", new Logger(dir.toString()));
		cache.storeLocal(put("a", "1", 0, -1), true);
		cache.storeLocal(put("b", "2", 1, 0), true);
		cache.storeLocal(put("c", "3", 2, 1), true);
		cache.storeLocal(put("a", "4", 3, 2), true);
		assertEquals("4", new String(((KMsg) cache.get("a")).getBody()));
		// Rewriting a leaves only its newest message, so the queue keyed by sequence holds 1, 2
		// and 3 and sequence 0 is gone.
		assertEquals(List.of(1L, 2L, 3L), List.copyOf(cache.getKvqueue().keySet()));
		assertEquals(3, cache.getSequence());

		// removing b relinks c to b's previous
		cache.storeLocal(put("b", "", 4, 0), true);
		assertNull(cache.get("b"));
		// c's previous goes from 1 to 0, and the removal takes sequence 4 for itself.
		assertEquals(0, ((KMsg) cache.get("c")).getPrevious());
		assertEquals(2, cache.getLowestRemainingSequence());
		assertEquals(3, cache.getHighestRemainingSequence());
		assertEquals(4, cache.getSequence());

		// a snapshot message is never stored
		KMsg snapshot = put("d", "5", 5, 4);
		snapshot.setType(KMessage.SNAPSHOTRESP);
		cache.storeLocal(snapshot, true);
		assertNull(cache.get("d"));

		cache.getLeaderPending().add(put("e", "6", 6, 3));
		// The cache sequence is 4, so a pending message at 6 leaves a gap and the check fails.
		assertFalse(cache.checkLeaderPendingSequences());
		cache.getLeaderPending().add(put("e", "6", 5, 3));
		cache.getLeaderPending().remove();
		assertTrue(cache.checkLeaderPendingSequences());

		// a notary's cache, built with no logger, stores too
		MemCache primary = new MemCache(true, "/t", new CacheComparator());
		primary.storeLocal(put("a", "1", 0, -1), true);
		assertEquals(0, primary.getSequence());
	}

	@Test
	void aNotaryCloneStoresInSequenceOnceBothCopiesAreIn() throws Exception {
		// The second argument true builds the clone in the mode where set() waits for both the
		// leader copy and the client copy.
		Clone clone = new Clone(new ClonePreferences(properties(dir, "notary", 0, -1)), true);
		List<String> stored = new CopyOnWriteArrayList<>();
		// the host program stores what the clone hands it
		clone.setCloneListener(msg -> {
			stored.add(msg.getKey());
			clone.getMemCache("/t").storeLocal(msg, true);
		});
		clone.addCache("/t");
		// Two open, unconnected channels stand for the two senders, leader and client.
		SocketChannel leader = SocketChannel.open(), client = SocketChannel.open();
		KMsg m0 = put("k0", "a", 0, -1), m1 = put("k1", "b", 1, 0);

		clone.set(leader, "/t", m0.dup(), true);
		clone.set(leader, "/t", m1.dup(), true);
		clone.set(client, "/t", m1.dup(), false);
		// Leader copies of 0 and 1 and a client copy of 1 are not enough, because 0 lacks its
		// client copy and 1 waits behind it; the client copy of 0 then releases both in order.
		assertTrue(stored.isEmpty());
		clone.set(client, "/t", m0.dup(), false);
		assertEquals(List.of("k0", "k1"), stored);

		// a leader publication (type 14) needs no client copy
		KMsg m2 = put("k2", "c", 2, 1);
		m2.setType(KMessage.LEADER_PUB);
		clone.set(leader, "/t", m2, true);
		assertEquals(List.of("k0", "k1", "k2"), stored);

		// a client message with ttld needs no leader copy
		KMsg m3 = put("k3", "d", 3, 2);
		m3.setProp("ttld", "%s", "5");
		clone.set(client, "/t", m3, false);
		assertEquals(List.of("k0", "k1", "k2", "k3"), stored);
	}
}
