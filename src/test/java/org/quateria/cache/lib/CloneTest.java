/*
 * Starts a NotaryStandIn before each test and joins Clone nodes to it over loopback, reading the
 * port back from the notary's node. The tests check that cache snapshots reach a late clone and
 * that puts and removes reach every clone. They also cover a resync after a sequence gap, catching
 * up after the notary drops a link, and silent refusal of a device id presented with another
 * public key. A final test drives Clone.set by hand to show live messages being queued during a
 * snapshot. Every wait polls a condition through waitUntil.
 */
package org.quateria.cache.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quateria.kalimamq.nodelib.Nodes.properties;
import static org.quateria.kalimamq.nodelib.Nodes.waitUntil;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.ClientCallback;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.stubs.NotaryStandIn;
import org.quateria.util.crypto.rsa.RSAUtil;

/**
 * Clones joined with the notary stand-in over the network.
 */
class CloneTest {

	@TempDir
	Path dir;
	/**
	 * Recreated for each test; clones are told to join its node's server port.
	 */
	NotaryStandIn notary;
	int notaryPort;
	/** device ids whose join the notary refused */
	final Set<String> refused = ConcurrentHashMap.newKeySet();

	/** a client callback that records what it hears */
	static class Events implements ClientCallback {
		/**
		 * These are concurrent collections because callbacks may add to them while the test thread
		 * polls them.
		 */
		final Set<String> newCaches = ConcurrentHashMap.newKeySet();
		final Set<String> synced = ConcurrentHashMap.newKeySet();
		final List<Integer> statuses = new CopyOnWriteArrayList<>();

		@Override
		public void onNewCache(String address) {
			newCaches.add(address);
		}

		@Override
		public void onCacheSynchronized(String address) {
			synced.add(address);
		}

		@Override
		public void onConnectionChanged(int status, NioClient nioClient) {
			statuses.add(status);
		}
	}

	@BeforeAll
	static void shortKeepAlive() {
		// KEEPALIVE_INTERVAL is static, so the value 200 also holds for any other test run later
		// in the same JVM.
		Node.KEEPALIVE_INTERVAL = 200;
	}

	@BeforeEach
	void startNotary() throws Exception {
		String file = properties(dir, "notary", 0, -1);
		notary = new NotaryStandIn(new LoadConfig(file)) {
			@Override
			public boolean publicKeyExist(String deviceId, String base64PublicKey, String serialId) {
				boolean known = super.publicKeyExist(deviceId, base64PublicKey, serialId);
				if (!known) {
					refused.add(deviceId);
				}
				return known;
			}
		};
		notaryPort = notary.getNode().serverPort;
	}

	Clone clone(String name, Events events) throws Exception {
		// connect returns before the join is complete, so the helper waits until some notary link
		// of the clone holds a session key.
		Clone clone = new Clone(new ClonePreferences(properties(dir, name, notaryPort, -1)));
		clone.connect(events);
		waitUntil(name + " joined", () -> joined(clone));
		return clone;
	}

	static boolean joined(Clone clone) {
		return clone.getNode().getClientsOfNotary().keySet().stream().anyMatch(c -> c.sessionKey != null);
	}

	static String value(Clone clone, String address, String key) {
		// get gives null for an absent key; otherwise the body is decoded with KMsg.CHARSET.
		KMsg msg = clone.get(address, key);
		return msg == null ? null : new String(msg.getBody(), KMsg.CHARSET);
	}

	static void addCache(Clone clone, Events events, String address) throws Exception {
		// addAddressRequest is true only for an address not yet held (a second request for /t
		// returns false below). The wait ends when onCacheSynchronized reports the address.
		assertTrue(clone.addAddressRequest(address));
		clone.subscribeAtRuntime();
		waitUntil("cache " + address, () -> events.synced.contains(address));
	}

	/** the notary's end of a clone's connection */
	SocketChannel notarySide(Clone clone) {
		// The notary server maps each device id to its channel; closing or unsubscribing this
		// channel cuts the clone off from the notary's side.
		return notary.getNode().getNioServer().socketDevIdMap.get(clone.getNode().deviceId);
	}

	/** clone a with the cache /t, then clone b in step with it */
	Clone[] twoClonesOnT(Events eventsB) throws Exception {
		Events eventsA = new Events();
		Clone a = clone("a", eventsA);
		addCache(a, eventsA, "/t");
		Clone b = clone("b", eventsB);
		// b joins after /t exists, so it gets /t through its initial snapshot without any addCache
		// call.
		waitUntil("snapshot of b", () -> eventsB.synced.contains("/t"));
		return new Clone[] { a, b };
	}

	@Test
	void clonesJoinSnapshotPutAndRemove() throws Exception {
		Events eventsA = new Events();
		Clone a = clone("a", eventsA);
		addCache(a, eventsA, "/orders");

		Events eventsB = new Events();
		Clone b = clone("b", eventsB);
		waitUntil("snapshot of b", () -> eventsB.synced.contains("/orders"));
		// b learned of /orders only from the notary, and onNewCache reported it exactly once.
		assertEquals(Set.of("/orders"), eventsB.newCaches);

		List<String> heard = new CopyOnWriteArrayList<>();
		assertTrue(b.addListnerForUpdate(new MemCacheCallback() {
			public String getAddress() {
				return "/orders";
			}

			public void putData(String key, KMessage msg) {
				heard.add("put " + key);
			}

			public void removeData(String key) {
				heard.add("remove " + key);
			}
		}));

		// The put travels through the notary, so even a sees the value only after the round trip;
		// the first entry of a fresh cache gets sequence 0.
		assertTrue(a.put("/orders", "order/1", "ten".getBytes()));
		waitUntil("put on b", () -> "ten".equals(value(b, "/orders", "order/1")));
		waitUntil("put on a", () -> "ten".equals(value(a, "/orders", "order/1")));
		assertEquals(0, b.get("/orders", "order/1").getSequence());

		assertTrue(a.remove("/orders", "order/1"));
		waitUntil("remove on b", () -> b.get("/orders", "order/1") == null);
		// The listener heard both changes, the remove after the put.
		assertEquals(List.of("put order/1", "remove order/1"), heard);
	}

	@Test
	void badKeyOrUnknownAddressIsRefusedAndNothingSent() throws Exception {
		Events events = new Events();
		Clone a = clone("a", events);
		addCache(a, events, "/t");
		// Each of these is refused and returns false: the key "bad key!", the address /unknown
		// that was never added, and a second request for /t.
		assertFalse(a.put("/t", "bad key!", "x".getBytes()));
		assertFalse(a.put("/unknown", "k", "x".getBytes()));
		assertFalse(a.addAddressRequest("/t"));

		assertTrue(a.put("/t", "k", "x".getBytes()));
		waitUntil("put", () -> a.get("/t", "k") != null);
		// the refused puts took no sequence
		assertEquals(0, a.get("/t", "k").getSequence());
	}

	@Test
	void aSequenceGapMakesTheCloneResync() throws Exception {
		Events eventsB = new Events();
		Clone[] clones = twoClonesOnT(eventsB);
		Clone a = clones[0], b = clones[1];

		// b misses the first put
		SocketChannel bChannel = notarySide(b);
		// With b's channel out of the notary's /t subscribers, b misses k1 (sequence 0) while a
		// still stores it.
		notary.getNode().subscribersMap.get("/t").remove(bChannel);
		a.put("/t", "k1", "one".getBytes());
		waitUntil("put on a", () -> a.get("/t", "k1") != null);
		notary.getNode().subscribersMap.get("/t").add(bChannel);

		// k2 reaches b with sequence 1 and previous 0, a sequence b never saw, yet b ends holding
		// both keys with cache sequence 1.
		a.put("/t", "k2", "two".getBytes());
		waitUntil("b in step", () -> "one".equals(value(b, "/t", "k1")) && "two".equals(value(b, "/t", "k2")));
		assertEquals(1, b.getMemCache("/t").getSequence());
	}

	@Test
	void theCloneReconnectsAndCatchesUp() throws Exception {
		Events eventsB = new Events();
		Clone[] clones = twoClonesOnT(eventsB);
		Clone a = clones[0], b = clones[1];
		a.put("/t", "k0", "zero".getBytes());
		waitUntil("put on b", () -> b.get("/t", "k0") != null);

		// k0, the newest entry, is removed while b is away
		notary.getNode().getNioServer().close(notarySide(b));
		// The remove takes sequence 1 (k0 had 0), so b has caught up when it has rejoined, k0 is
		// gone and its sequence is 1.
		a.remove("/t", "k0");
		waitUntil("b caught up", () -> joined(b) && b.get("/t", "k0") == null && b.getMemCache("/t").getSequence() == 1);
		a.put("/t", "k1", "one".getBytes());
		waitUntil("b in step", () -> "one".equals(value(b, "/t", "k1")));
		waitUntil("b joined again", () -> joined(b));
		// Among the recorded statuses is a disconnect, and the newest one is connected again.
		assertTrue(eventsB.statuses.contains(Node.CLIENT_STATUS_DISCONNECTED));
		assertEquals(Node.CLIENT_STATUS_CONNECTED, eventsB.statuses.get(eventsB.statuses.size() - 1));

		// The first call removes the only notary link; a second finds none and returns false.
		assertTrue(b.getNode().disconnectFrom("127.0.0.1", notaryPort));
		assertTrue(b.getNode().getClientsOfNotary().isEmpty());
		assertFalse(b.getNode().disconnectFrom("127.0.0.1", notaryPort));
	}

	@Test
	void aDeviceWithAnotherPublicKeyIsNotAnswered() throws Exception {
		Events eventsA = new Events(), eventsC = new Events();
		Clone a = clone("a", eventsA);
		addCache(a, eventsA, "/t");

		String keys = dir.resolve("other-keys").toString();
		RSAUtil.generateKeyPairFiles(keys);
		ClonePreferences prefs = new ClonePreferences(properties(dir, "c", notaryPort, -1));
		// c presents a's device id with a freshly generated key pair, so the notary's key check
		// fails for that id.
		Clone c = new Clone(prefs, prefs.getLoadConfig(), a.getNode().deviceId, RSAUtil.readPublicKeyFromFile(keys),
				RSAUtil.readPrivateKeyFromFile(keys));
		c.connect(eventsC);
		waitUntil("join of c refused", () -> refused.contains(a.getNode().deviceId));
		// a still round-trips a put after the refusal
		a.put("/t", "k", "v".getBytes());
		waitUntil("put on a", () -> a.get("/t", "k") != null);
		assertFalse(joined(c));
	}

	/**
	 * Builds a message on /t as if from the notary, with the given type, key, body, sequence and
	 * previous link, and KProps made from "-1".
	 */
	static KMsg message(byte type, String key, String body, long sequence, long previous) {
		KMsg msg = new KMsg(sequence);
		msg.setPrevious(previous);
		msg.getMessage("notary", type, "/t", key, body.getBytes(), new KProps("-1"));
		return msg;
	}

	@Test
	void aMessageArrivingDuringItsSnapshotIsReplayedAfterTheEnd() throws Exception {
		Clone clone = new Clone(new ClonePreferences(properties(dir, "alone", 0, -1)));
		NioClient link = new NioClient(InetAddress.getLoopbackAddress(), notaryPort, clone.getNode());
		// The node and clone are told of the link by hand, so the test can feed set() directly
		// instead of going through the network.
		clone.getNode().clientConnected(link);
		clone.onConnectedChange(new AtomicBoolean(true), link);
		SocketChannel ch = link.getChannel();
		clone.addCache("/t");
		// First snapshot: a BEGINMEMCACHE marker, one entry and an ENDMEMCACHE marker; k0 can be
		// read after the end.
		clone.set(ch, "/t", message(KMessage.SNAPSHOTRESP, "BEGINMEMCACHE", "", 0, 0), true);
		clone.set(ch, "/t", message(KMessage.SNAPSHOTRESP, "k0", "old", 0, -1), true);
		clone.set(ch, "/t", message(KMessage.SNAPSHOTRESP, "ENDMEMCACHE", "", 0, 0), true);
		assertEquals("old", value(clone, "/t", "k0"));

		// a resync: the live message waits until the end of the snapshot
		clone.resyncCaches(ch, "/t", false);
		// The live PUB k1 (sequence 1, previous 0) is held while the resync is open and applied
		// only after ENDMEMCACHE, which raises the cache sequence to 1.
		clone.set(ch, "/t", message(KMessage.PUB, "k1", "live", 1, 0), true);
		clone.set(ch, "/t", message(KMessage.SNAPSHOTRESP, "BEGINMEMCACHE", "", 0, -1), true);
		assertNull(clone.get("/t", "k1"));
		clone.set(ch, "/t", message(KMessage.SNAPSHOTRESP, "ENDMEMCACHE", "", 0, 0), true);
		assertEquals("live", value(clone, "/t", "k1"));
		assertEquals(1, clone.getMemCache("/t").getSequence());

		// the snapshot already holds the first queued message: it is skipped, the next one stored
		clone.resyncCaches(ch, "/t", false);
		clone.set(ch, "/t", message(KMessage.PUB, "k2", "live", 2, 1), true);
		clone.set(ch, "/t", message(KMessage.SNAPSHOTRESP, "BEGINMEMCACHE", "", 0, -1), true);
		clone.set(ch, "/t", message(KMessage.SNAPSHOTRESP, "k2", "live", 2, 1), true);
		clone.set(ch, "/t", message(KMessage.PUB, "k3", "next", 3, 2), true);
		// The end marker carries sequence 2, so the queued k2 is skipped and k3 (sequence 3,
		// previous 2) is applied, giving sequence 3.
		clone.set(ch, "/t", message(KMessage.SNAPSHOTRESP, "ENDMEMCACHE", "", 2, 2), true);
		assertEquals("next", value(clone, "/t", "k3"));
		assertEquals(3, clone.getMemCache("/t").getSequence());
	}
}
