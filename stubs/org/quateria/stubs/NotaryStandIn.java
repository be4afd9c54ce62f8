package org.quateria.stubs;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;

import org.quateria.cache.lib.KMsg;
import org.quateria.cache.lib.KProps;
import org.quateria.cache.lib.MemCache;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.kalimamq.nodelib.ServerCallback;
import org.quateria.util.Logger;

/**
 * STAND-IN for the notary server, which is not part of this library: a small working notary built
 * on the library's own Node in notary mode. It registers each device's public key on its first
 * join and refuses another key for that device later, creates caches on request, sequences and
 * publishes the puts and removals of its clients, and answers snapshot requests the way Clone
 * reads them. It keeps everything in memory.
 */
public class NotaryStandIn implements ServerCallback {

	private final Node node;
	private final Logger logger;
	private final Map<String, String> publicKeys = new ConcurrentHashMap<>();
	private final Map<String, MemCache> caches = new ConcurrentSkipListMap<>();
	/** the removals sequenced in each cache, by sequence, for the snapshots of clones that were away */
	private final Map<String, TreeMap<Long, KMsg>> removals = new ConcurrentHashMap<>();
	private final Set<SocketChannel> subscribers = ConcurrentHashMap.newKeySet();

	public NotaryStandIn(LoadConfig loadConfig) throws IOException {
		logger = loadConfig.getLogger();
		node = new Node(loadConfig, true);
		node.connect(this, null, null);
	}

	public static void main(String[] args) throws IOException {
		String properties = args.length > 0 ? args[0] : "stubs/notary.properties";
		NotaryStandIn notary = new NotaryStandIn(new LoadConfig(properties));
		System.out.println("notary stand-in listening on port " + notary.node.serverPort);
	}

	public Node getNode() {
		return node;
	}

	@Override
	public boolean publicKeyExist(String deviceId, String base64PublicKey, String serialId) {
		String known = publicKeys.putIfAbsent(deviceId, base64PublicKey);
		return known == null || known.equals(base64PublicKey);
	}

	@Override
	public synchronized void putData(SocketChannel ch, KMessage msg) {
		switch (msg.getType()) {
		case KMessage.SUB:
			subscribers.add(ch);
			for (String address : caches.keySet()) {
				subscribe(address, ch);
			}
			break;
		case KMessage.ADMIN:
			KMsg request = KMsg.setMessage(msg);
			if (request.getAddress().equals("/Quateria_requests") && request.getKey().equals("addTable")) {
				addCache(new String(request.getBody(), KMsg.CHARSET));
			}
			break;
		case KMessage.PUB:
			publish(KMsg.setMessage(msg));
			break;
		case KMessage.SNAPSHOTREQ:
			snapshot(ch, KMsg.setMessage(msg));
			break;
		case KMessage.NODEACTION:
			logger.log_srvMsg("NotaryStandIn", "NodeAction", Logger.INFO, "request=" + new String(msg.getFrame(KMessage.NODEACTION_REQUEST))
					+ (msg.getFrames().length > KMessage.NODEACTION_FILENAME ? " fileName=" + new String(msg.getFrame(KMessage.NODEACTION_FILENAME)) : ""));
			break;
		default:
			break;
		}
	}

	private void subscribe(String address, SocketChannel ch) {
		ConcurrentLinkedQueue<SocketChannel> channels = node.subscribersMap.computeIfAbsent(address, a -> new ConcurrentLinkedQueue<>());
		if (ch.isOpen() && !channels.contains(ch)) {
			channels.add(ch);
		}
	}

	private void addCache(String address) {
		if (address.isEmpty() || caches.containsKey(address)) {
			return;
		}
		caches.put(address, new MemCache(address, logger));
		removals.put(address, new TreeMap<>());
		node.subscribersMap.put(address, new ConcurrentLinkedQueue<>());
		for (SocketChannel ch : subscribers) {
			subscribe(address, ch);
		}
		logger.log_srvMsg("NotaryStandIn", "addCache", Logger.INFO, "new cache " + address);
	}

	private void publish(KMsg msg) {
		MemCache cache = caches.get(msg.getAddress());
		if (cache == null) {
			logger.log_srvMsg("NotaryStandIn", "publish", Logger.WARNING, "unknown cache " + msg.getAddress());
			return;
		}
		long previous = cache.getHighestRemainingSequence();
		KMsg removed = (KMsg) cache.get(msg.getKey());
		if (msg.getBodySize() == 0 && removed != null) {
			previous = removed.getPrevious();
		}
		msg.setSequence(cache.incrSequence());
		msg.setPrevious(previous);
		cache.storeLocal(msg, true);
		if (msg.getBodySize() == 0) {
			removals.get(msg.getAddress()).put(msg.getSequence(), msg);
		}
		node.pubToSubscribers(msg.getAddress(), msg);
	}

	private void snapshot(SocketChannel ch, KMsg request) {
		Map<String, Long> asked = new TreeMap<>();
		String[] paths = request.getSnapshotSubPaths().split(",");
		for (int i = 0; i + 1 < paths.length; i += 2) {
			asked.put(paths[i], Long.parseLong(paths[i + 1]));
		}
		if (request.isSnapshotForAllCaches()) {
			if (!caches.isEmpty()) {
				send(ch, "/Quateria_requests", "QUATERIA_CACHE_LIST", String.join(",", caches.keySet()).getBytes(KMsg.CHARSET), 0, -1);
			}
			for (String address : caches.keySet()) {
				asked.putIfAbsent(address, -1L);
			}
		}
		for (Map.Entry<String, Long> entry : asked.entrySet()) {
			MemCache cache = caches.get(entry.getKey());
			if (cache == null) {
				continue;
			}
			// the entries and the removals after the sequence asked, in sequence order
			TreeMap<Long, KMsg> messages = new TreeMap<>(removals.get(entry.getKey()).tailMap(entry.getValue(), false));
			for (Map.Entry<Long, String> stored : cache.getKvqueue().tailMap(entry.getValue(), false).entrySet()) {
				messages.put(stored.getKey(), KMsg.setMessage(cache.get(stored.getValue())));
			}
			long lowest = messages.isEmpty() ? -1 : messages.firstKey();
			send(ch, cache.getAddress(), "BEGINMEMCACHE", new byte[0], 0, lowest);
			for (KMsg message : messages.values()) {
				KMsg stored = message.dup();
				stored.setType(KMessage.SNAPSHOTRESP);
				stored.constructHeader();
				node.sendToNode(ch, stored);
			}
			send(ch, cache.getAddress(), "ENDMEMCACHE", new byte[0], cache.getSequence(), cache.getHighestRemainingSequence());
		}
	}

	private void send(SocketChannel ch, String address, String key, byte[] body, long sequence, long previous) {
		KMsg msg = new KMsg(sequence);
		msg.setPrevious(previous);
		node.sendToNode(ch, msg.getMessage(node.deviceId, KMessage.SNAPSHOTRESP, address, key, body, new KProps("-1")));
	}
}
