/*
 * Checks Node's JSON descriptor and device id, notary joins with node actions and the keepalive
 * watchdog, and disconnectFrom against notaries that are up and down. The Nodes helper writes a
 * properties file on a free port for each node; the tests read it through LoadConfig, and
 * waitUntil polls for state changed on network threads. The callbacks store what they see in
 * CopyOnWriteArrayList, so the test thread can read while those threads add. KEEPALIVE_INTERVAL is
 * a static field set before the notary is built and stays set for anything that runs after it.
 */
package org.quateria.kalimamq.nodelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quateria.kalimamq.nodelib.Nodes.properties;
import static org.quateria.kalimamq.nodelib.Nodes.waitUntil;

import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.cache.lib.Clone;
import org.quateria.cache.lib.ClonePreferences;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;

class NodeTest {

	@TempDir
	Path dir;

	@Test
	void aNodeDescriptorIsReadBack() throws Exception {
		LoadConfig config = new LoadConfig(properties(dir, "n1", 0, -1));
		// A notary port of 0 writes no NotariesList and -1 is written as the Watchdog; the second
		// argument yields a node whose isNotaryNode reads true back.
		Node node = new Node(config, true);
		// a peer joined over IPv6
		node.hostName = "0:0:0:0:0:0:0:1";
		Node back = new Node(node.toJSON());
		assertEquals(node, back);
		assertEquals("n1", back.getNodeName());
		assertEquals("site", back.getSiteName());
		assertEquals("zone", back.getZoneName());
		assertTrue(back.isNotaryNode());

		// the device id is kept in the key store and ends with the server port
		String deviceId = new String(Node.setDevId(config, new byte[16]));
		assertEquals(node.deviceId, deviceId);
		// The id read back equals the node's own deviceId and ends with "_" and the server port.
		assertTrue(deviceId.endsWith("_" + config.getServerPort()));

		// a node that cannot keep its keys is not built
		Path notAFolder = Files.writeString(dir.resolve("not-a-folder"), "");
		Path file = Path.of(properties(dir, "n2", 0, -1));
		// The appended FilesPath names a regular file, not a folder, so building the node must
		// throw IllegalStateException.
		Files.writeString(file, "FilesPath=" + notAFolder + "\n", StandardOpenOption.APPEND);
		assertThrows(IllegalStateException.class, () -> new Node(new LoadConfig(file.toString())));
	}

	@Test
	void aNotaryNodeServesJoinsRequestsAndItsWatchdog() throws Exception {
		List<String> joins = new CopyOnWriteArrayList<>();
		List<KMessage> received = new CopyOnWriteArrayList<>();
		// Keepalives every 200 ms against a client watchdog of 600 ms give about three keepalives
		// per watchdog period.
		Node.KEEPALIVE_INTERVAL = 200;
		Node notary = new Node(new LoadConfig(properties(dir, "notary", 0, -1)), true);
		notary.connect(new ServerCallback() {
			// Every join is recorded as "deviceId serialId" and accepted; every message the notary
			// receives is collected in arrival order.
			public boolean publicKeyExist(String deviceId, String base64PublicKey, String serialId) {
				joins.add(deviceId + " " + serialId);
				return true;
			}

			public void putData(SocketChannel ch, KMessage msg) {
				received.add(msg);
			}
		}, null, null);

		// The client lists the notary's port and a 600 ms watchdog.
		Clone clone = new Clone(new ClonePreferences(properties(dir, "client", notary.serverPort, 600)));
		List<Integer> statuses = new CopyOnWriteArrayList<>();
		clone.connect(new ClientCallback() {
			public void onNewCache(String address) {
			}

			public void onCacheSynchronized(String address) {
			}

			public void onConnectionChanged(int status, NioClient nioClient) {
				statuses.add(status);
			}
		});
		String deviceId = clone.getNode().deviceId;
		// A SUB arriving at the notary shows the join finished and the client subscribed.
		waitUntil("subscription", () -> received.stream().anyMatch(m -> m.getType() == KMessage.SUB));
		// Exactly one join, carrying the client's own device id and serial.
		assertEquals(List.of(deviceId + " serial-client"), joins);
		// the client's node, started without a server callback, lets no peer join it
		clone.getNode().joinRes(SocketChannel.open(), notary.publicKey, "serial-notary", notary.deviceId);
		assertTrue(clone.getNode().getNioServer().socketSessionKeyMap.isEmpty());

		clone.sendNodeActionRequest("/?nodeAction=export", "export.csv");
		clone.getNode().getNotaryNodesGson();
		// Two NODEACTION messages are expected: the export request, which carries a file name, and
		// the request sent by getNotaryNodesGson.
		waitUntil("node actions", () -> received.stream().filter(m -> m.getType() == KMessage.NODEACTION).count() == 2);
		List<KMessage> actions = received.stream().filter(m -> m.getType() == KMessage.NODEACTION).toList();
		assertEquals("export.csv", new String(actions.get(0).getFrame(KMessage.NODEACTION_FILENAME)));
		assertEquals(deviceId, actions.get(1).getDeviceId());
		assertEquals("/?nodeAction=getNotaryNodesGson", new String(actions.get(1).getFrame(KMessage.NODEACTION_REQUEST)));

		// keepalives hold the connection past the watchdog
		waitUntil("keepalives", () -> received.stream().filter(m -> m.getType() == KMessage.AYT).count() >= 6);
		assertFalse(statuses.contains(Node.CLIENT_STATUS_DISCONNECTED));
		// a client whose keepalive finds no IV is silent and dropped; joined again, its keepalives hold
		NioClient link = clone.getNode().getClientsOfNotary().keySet().iterator().next();
		// With no IV the client sends no keepalive, so the notary's watchdog must drop the link
		// and the client must then join again.
		link.ivBytes = null;
		waitUntil("watchdog", () -> statuses.contains(Node.CLIENT_STATUS_DISCONNECTED));
		waitUntil("joined again", () -> link.ivBytes != null);
		long ayts = received.stream().filter(m -> m.getType() == KMessage.AYT).count();
		// Six more keepalives after the join, and exactly one disconnect in total, show that the
		// new session holds.
		waitUntil("keepalives after the join", () -> received.stream().filter(m -> m.getType() == KMessage.AYT).count() >= ayts + 6);
		assertEquals(1, statuses.stream().filter(s -> s == Node.CLIENT_STATUS_DISCONNECTED).count());
	}

	@Test
	void disconnectFromFindsEachListedNotaryUpOrDown() throws Exception {
		Node notary = new Node(new LoadConfig(properties(dir, "notary", 0, -1)), true);
		// A notary with no callbacks, enough to accept a connection.
		notary.connect(null, null, null);
		// The port is released as soon as freePort returns, so nothing listens on "down".
		int down = Nodes.freePort();
		Path file = Path.of(properties(dir, "client", 0, -1));
		Files.writeString(file, "NotariesList=127.0.0.1:" + notary.serverPort + ",127.0.0.1:" + down + "\n", StandardOpenOption.APPEND);
		Node node = new Node(new LoadConfig(file.toString()));
		node.connect(null, null);

		// A port that is not in NotariesList gives false; listed notaries give true whether they
		// answer or not.
		assertFalse(node.disconnectFrom("127.0.0.1", Nodes.freePort()));
		assertTrue(node.disconnectFrom("127.0.0.1", down));
		assertTrue(node.disconnectFrom("127.0.0.1", notary.serverPort));
		assertTrue(node.getClientsOfNotary().isEmpty());
	}
}
