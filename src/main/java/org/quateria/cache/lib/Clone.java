package org.quateria.cache.lib;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.ClientCallback;
import org.quateria.kalimamq.nodelib.CloneCallback;
import org.quateria.kalimamq.nodelib.DataStore;
import org.quateria.kalimamq.nodelib.KCache;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.kalimamq.nodelib.ServerCallback;
import org.quateria.util.Logger;

public class Clone implements DataStore {

	private ClonePreferences clonePreferences;
	private Node node;
	private Logger logger;
	private ArrayList<String> syncCaches = new ArrayList<>();
	private ConcurrentHashMap<String, KCache> memCaches = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, Comparator<String>> cacheComparators = new ConcurrentHashMap<>();
	private boolean isNotaryNode = false;
	private ConcurrentHashMap<SocketChannel, ArrayList<String>> syncingCaches = new ConcurrentHashMap<>();
	private CloneListener cloneListener;
	private AtomicBoolean notarySynchronized = new AtomicBoolean(false);

	public Clone(ClonePreferences clonePreferences) {
		this.clonePreferences = clonePreferences;
		this.logger = new Logger(clonePreferences.getLoadConfig().getFilesPath());
		node = new Node(clonePreferences.getLoadConfig());
		isNotaryNode = node.isNotaryNode();
	}

	public Clone(ClonePreferences clonePreferences, boolean isNotaryNode) {
		this.clonePreferences = clonePreferences;
		this.logger = new Logger(clonePreferences.getLoadConfig().getFilesPath());
		node = new Node(clonePreferences.getLoadConfig(), isNotaryNode);
		this.isNotaryNode = isNotaryNode;
	}

	public Clone(ClonePreferences clonePreferences, LoadConfig loadConfig, String devId, String publicKey,
			String privateKey) {
		this.clonePreferences = clonePreferences;
		this.logger = new Logger(clonePreferences.getLoadConfig().getFilesPath());
		node = new Node(loadConfig, devId, publicKey, privateKey);
		isNotaryNode = node.isNotaryNode();
	}

	/**
	 * Start Node in Client mode
	 */
	public void connect() {
		connect(null);
	}

	/**
	 * Start Node in Client mode
	 * @param clientCallback : called at Node events. e.g.: onConnectionChanged
	 */
	public void connect(ClientCallback clientCallback) {
		try {
			node.connect(clientCallback, new CloneCallbackImpl(this));
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
		}
	}
	
	public void connect(ServerCallback serverCallback, ClientCallback clientCallback, CloneCallback cloneCallback) {
		try {
			node.connect(serverCallback, clientCallback, cloneCallback);
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
		}
	}

	/**
	 * Send a Put request to the server
	 * 
	 * @param address: address to put the key into
	 * @param key:     key to put
	 * @param body:    value to put
	 * @param props:   message properties such as the TTL
	 * @return true if put request was sent successfully
	 */
	public boolean put(String address, String key, byte[] body, KProps props) {
		Pattern KEY_PATTERN = Pattern.compile("^[a-z0-9[ :.@+_-[/]]]+$", Pattern.CASE_INSENSITIVE);
		Matcher m = KEY_PATTERN.matcher(key);
		if (!m.find()) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "put key not accepted key=" + key);
			return false;
		}

		// Only addresses that already have a local cache accept puts.
		if (!memCaches.containsKey(address)) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING,
					"put invalid address=" + address + " or you are not allowed on this address");
			return false;
		}

		KMsg kMsg = new KMsg(0);
		node.sendToNotaryNodes(kMsg.getMessage(node.deviceId, KMessage.PUB, address, key, body, props), true);
		return true;
	}

	/**
	 * Send a Put request to the server
	 * 
	 * @param address: address to put the key into
	 * @param key:     key to put
	 * @param body:    value to put
	 * @return true if put request was sent successfully
	 */
	public boolean put(String address, String key, byte[] body) {
		return put(address, key, body, new KProps("-1"));
	}

	/**
	 * Send a Put request to the server
	 * 
	 * @param address: address to put the key into
	 * @param key:     key to put
	 * @param body:    value to put
	 * @param ttl:     Time To Live
	 * @return true if put request was sent successfully
	 */
	public boolean put(String address, String key, byte[] body, int ttl) {
		try {
			return put(address, key, body, new KProps(String.valueOf(ttl)));
		} catch (Exception e) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "put invalid ttl=" + ttl);
			return false;
		}
	}

	/**
	 * Send a Put empty body to the server to mean that a key is deleted AKA Remove
	 * function
	 * 
	 * @param address: address of the key to delete 
	 * @param key:     key to delete
	 * @return true if remove request was sent successfully
	 */
	public boolean remove(String address, String key) {
		// An empty body marks the key as deleted.
		return put(address, key, "".getBytes());
	}

	/**
	 * Request a creation of a new Address in the notary Node
	 * 
	 * @param address: new address to put
	 * @return true if request was sent successfully
	 */
	public boolean addAddressRequest(String address) {
		for (String cache : getAddressesStr().split(",")) {
			if (cache.equals(address)) {
				logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "address " + cache + " already exist");
				return false;
			}
		}

		KMsg kMsg = new KMsg(0);
		node.sendToNotaryNodes(kMsg.getMessage(node.deviceId, KMessage.ADMIN, "/Quateria_requests", "addTable",
				address.getBytes(), new KProps("-1")), true);
		return true;
	}

	/**
	 * Forward a node action request to the node.
	 */
	public void sendNodeActionRequest(String request, String fileName) {
		node.sendNodeActionRequest(request, fileName);
	}

	/**
	 * Get the value of a key
	 * @return null if the address or the key doesn't exist
	 */
	@Override
	public KMsg get(String address, String key) {
		MemCache memCache = (MemCache) getMemCache(address);
		if (memCache != null) {
			// Returns null when the key is absent.
			return (KMsg) memCache.getKvmap().get(key);
		}
		return null;
	}

	/**
	 * Set all addresses in Syncing state on every notary node
	 */
	public synchronized void setSyncing() {
		// Requests a full snapshot on every notary connection. After the flag is set, later joins
		// resync too.
		resyncCachesOnAllNotary(getAddressesStr(), true);
		notarySynchronized.set(true);
	}

	/**
	 * Request a snapshot for the given addresses not yet syncing on this channel
	 * 
	 * @param soc: channel to send the request to
	 * @param addresses: list of addresses separated by comma
	 * @param snapshotForAllCaches: snapshot the full cache
	 */
	public synchronized void resyncCaches(SocketChannel soc, String addresses, boolean snapshotForAllCaches) {
		try {
			String snapshotsSeq = "";
			if (!addresses.equals("")) {
				for (String address : addresses.split(",")) {
					synchronized (syncingCaches) {
						// Only addresses not already syncing on this channel are requested. Any
						// skipped address, or a channel with no syncing list, turns off the full
						// snapshot.
						if (syncingCaches.get(soc) != null && !syncingCaches.get(soc).contains(address)) {
							syncingCaches.get(soc).add(address);
							MemCache memCache = (MemCache) getMemCaches().get(address);
							// Builds address,sequence pairs with a trailing comma, e.g.
							// "a,5,b,0,".
							snapshotsSeq += address + "," + memCache.getSequence() + ",";
						} else {
							snapshotForAllCaches = false;
						}
					}
				}
			}

			// Nothing is sent when no address was added and the full snapshot is off.
			if (snapshotForAllCaches || !snapshotsSeq.equals("")) {
				node.getSnapshot(soc, snapshotsSeq, snapshotForAllCaches, isNotaryNode);
			}
		} catch (InterruptedException e1) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, "resyncCaches InterruptedException addresses=" + addresses
					+ " snapshotForAllAdresses" + snapshotForAllCaches + " isNotaryNode=" + isNotaryNode);
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e1);
			// Restores the interrupt flag for callers.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Resync the given addresses on every notary node connection
	 * 
	 * @param cacheList: addresses list separated by comma
	 * @param snapshotForAllCaches: snapshot the full cache
	 */
	public synchronized void resyncCachesOnAllNotary(String cacheList, boolean snapshotForAllCaches) {
		for (NioClient nioClient : node.getClientsOfNotary().keySet()) {
			resyncCaches(nioClient.getChannel(), cacheList, snapshotForAllCaches);
		}
	}

	@Override
	public void destroy() {
		close();
	}

	@Override
	public void close() {
		for (KCache memCache : memCaches.values()) {
			memCache.destroy();
		}
		memCaches.clear();
	}

	@Override
	public ConcurrentHashMap<String, KCache> getMemCaches() {
		return memCaches;
	}

	@Override
	public KCache getMemCache(String address) {
		return memCaches.get(address);
	}

	@Override
	public synchronized void addCache(String address) {
		logger.log_srvMsg("NodeLib", "Clone", Logger.INFO, "addCache : " + address);
		KCache memCache = new MemCache(address, logger);
		memCaches.put(address, memCache);
		cacheComparators.put(address, new CacheComparator());

		// A new cache is marked syncing on every connected channel. Its snapshot is then accepted
		// there, and its live messages wait in the pending list.
		synchronized (syncingCaches) {
			for (Map.Entry<SocketChannel, ArrayList<String>> entry : syncingCaches.entrySet()) {
				entry.getValue().add(address);
			}
		}

		if (!node.subscribersMap.contains(address)) {
			node.subscribersMap.put(address, new ConcurrentLinkedQueue<>());
		}

		if (node.getClientCallBack() != null) {
			node.getClientCallBack().onNewCache(address);
		}

		// Rebuilds the empty map with the stored comparator.
		setCacheComparator(cacheComparators.get(address), address);
	}

	/**
	 * Call this method if you have a new addresses you want to add in runtime
	 * 
	 * @throws InterruptedException
	 */
	public void subscribeAtRuntime() throws InterruptedException {
		for (String address : getAddresses()) {
			if (memCaches.get(address) == null) {
				addCache(address);
			}
		}

		node.subscribeToNotaryNodes();

		String snapshotsSeq = "";
		// Requests every address from its current sequence, including caches that existed before.
		for (String address : getAddresses()) {
			MemCache memCache = (MemCache) getMemCaches().get(address);
			snapshotsSeq += address + "," + memCache.getSequence() + ",";
		}

		node.getSnapshotFromNotaryNodes(snapshotsSeq, true, false);
	}

	@Override
	public void setCacheComparator(Comparator<String> cmp, String address) {
		logger.log_srvMsg("NodeLib", "Clone", Logger.VERB, "setCacheComparator address=" + address);
		if (memCaches != null) {
			MemCache memCache = (MemCache) memCaches.get(address);
			// A ConcurrentSkipListMap's ordering is fixed at construction, so existing entries are
			// copied into a new map keyed by the message key.
			ConcurrentSkipListMap<String, KMessage> kvmap = new ConcurrentSkipListMap<String, KMessage>(cmp);
			if (memCache != null) {
				if (memCache.kvmap.size() > 0) {
					for (Map.Entry<String, KMessage> entry : memCache.getKvmap().entrySet()) {
						KMsg msg = (KMsg) entry.getValue();
						kvmap.put(msg.getKey(), msg);
					}
				}
				memCache.setKvmap(kvmap);
			}
			cacheComparators.put(address, cmp);
		}
	}

	@Override
	public void set(SocketChannel soc, String address, KMessage message, boolean fromLeader) {
		KMsg msg = KMsg.setMessage(message);

		if (fromLeader) {
			// A leader message stops every other channel from syncing this address, so only the
			// leader's snapshot completes it.
			removeUselessSyncing(soc, address);
		}

		if (msg.getType() == KMessage.SNAPSHOTRESP) {
			processSnapshotResp(soc, address, msg);
		} else if (msg.getType() == KMessage.PUB || msg.getType() == KMessage.LEADER_PUB) {
			processPubMsg(soc, msg, fromLeader);
		}
	}
	
	private void processSnapshotResp(SocketChannel soc, String address, KMsg msg) {
		MemCache memCache = (MemCache) getMemCache(address);
		switch (msg.getKey()) {
		case "QUATERIA_CACHE_LIST":
			processQuateriaCacheList(msg);
			break;

		case "BEGINMEMCACHE":
			// Snapshot parts are dropped when this channel is not syncing the address. A channel
			// with no syncing list still passes.
			synchronized (syncingCaches) {
				if (syncingCaches.get(soc) != null && !syncingCaches.get(soc).contains(address)) {
					return;
				}
			}
			processBeginMemCache(memCache, msg);
			break;

		case "ENDMEMCACHE":
			synchronized (syncingCaches) {
				if (syncingCaches.get(soc) != null && !syncingCaches.get(soc).contains(address)) {
					return;
				}
			}
			processEndMemCache(soc, memCache, msg);
			break;

		default:
			synchronized (syncingCaches) {
				if (syncingCaches.get(soc) != null && !syncingCaches.get(soc).contains(address)) {
					return;
				}
			}

			// Only entries newer than the cache are stored, so replayed snapshot entries are not
			// applied twice.
			if (msg.getSequence() > memCache.getSequence()) {
				store(address, msg, memCache);
			}
			break;
		}
	}

	private void processQuateriaCacheList(KMsg msg) {
		String cacheList = new String(msg.getBody());
		for (String cache : cacheList.split(",")) {
			MemCache memCache = (MemCache) getMemCache(cache);
			if (memCache == null) {
				addCache(cache);
			}
		}
	}

	private void processBeginMemCache(MemCache memCache, KMsg msg) {
		if (memCache == null) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processBeginMemCache MemCache NULL : " + msg.getAddress());
			return;
		}
		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
				"processBeginMemCache received BEGINMEMCACHE address=" + memCache.getAddress());
		// Lowering the sequence to previous - 1 lets snapshot entries with a sequence at or above
		// previous pass the check in the default case. For example, previous 10 and local sequence
		// 12 gives 9, so entry 10 is stored again. Notary nodes keep their sequence.
		if (!isNotaryNode && msg.getPrevious() >= memCache.getSequence()) {
			memCache.setSequence(msg.getPrevious() - 1);
		}
	}

	private void processEndMemCache(SocketChannel soc, MemCache memCache, KMsg msg) {
		synchronized (syncingCaches) {
			if (syncingCaches.get(soc) != null && memCache != null) {
				syncingCaches.get(soc).remove(memCache.address);
			}
		}

		if (memCache == null) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processEndMemCache MemCache NULL : " + msg.getAddress());
			return;
		}

		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "processEndMemCache address=" + memCache.address
				+ " HighestRemainingSequence=" + memCache.getHighestRemainingSequence() + " msg sequence="
				+ msg.getSequence() + " msg previous =" + msg.getPrevious());

		// The cache counts as synchronized only if the highest remaining sequence equals the end
		// marker's previous. Otherwise the address is resynced on every notary connection. The
		// callback fires only the first time an address is synchronized.
		if (memCache.getHighestRemainingSequence() == msg.getPrevious()) {
			if (!syncCaches.contains(memCache.address) && node.getClientCallBack() != null) {
				node.getClientCallBack().onCacheSynchronized(memCache.address);
			}
			syncCaches.add(memCache.address);
			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
					"processEndMemCache SEQ_OK address=" + memCache.address + " memCache.sequence="
							+ memCache.getSequence() + " memCache.getHighestRemainingSequence()="
							+ memCache.getHighestRemainingSequence() + " sequence=" + msg.getSequence()
							+ " lastChecksum=" + Arrays.toString(msg.getBody()));
			if (!isNotaryNode) {
				// A non-notary cache jumps to the end marker's sequence, so live messages must
				// follow it with no gap.
				memCache.setSequence(msg.getSequence());
			}
			// Live messages queued during the snapshot are replayed only after the sequence is
			// final.
			processSnaphotPending(memCache);
		} else {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING,
					"processEndMemCache STATE_RE_SYNCING address=" + memCache.address + " memCache.sequence="
							+ memCache.getSequence() + " memCache.getHighestRemainingSequence()="
							+ memCache.getHighestRemainingSequence() + " sequence=" + msg.getSequence() + " previous="
							+ msg.getPrevious());
			resyncCachesOnAllNotary(memCache.address, false);
		}
	}

	private void processSnaphotPending(MemCache memCache) {
		// Each message is removed before it is checked, so a message that fails is dropped. A
		// message the snapshot already stored is skipped; the first gap stops the replay and
		// resyncs on all notaries because the channel is null.
		for (KMessage value : memCache.getSnapshotPending()) {
			memCache.removeSnapshotPending(value);
			if (checkSequence(null, KMsg.setMessage(value), memCache)) {
				store(memCache.getAddress(), KMsg.setMessage(value), memCache);
			} else if (KMsg.setMessage(value).getSequence() > memCache.getSequence()) {
				return;
			}
		}
	}

	private void processPubMsg(SocketChannel soc, KMsg msg, boolean fromLeader) {
		String address = msg.getAddress();
		MemCache memCache = (MemCache) getMemCache(address);
		if (memCache == null) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processPubMsg " + address + " NULL");
			return;
		}

		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
				"processPubMsg address=" + address + " key=" + msg.getKey() + " sequence=" + msg.getSequence());

		ArrayList<KMsg> messagesToStore = null;
		if (isNotaryNode) {
			messagesToStore = PendingListManager.process(msg, memCache, fromLeader);
			// Once 100 or more messages are pending, they are all discarded and the address is
			// resynced from scratch.
			if (memCache.getStorePendingMap().size() >= 100) {
				logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processPubMsg pending size > 100 for " + memCache.getAddress());
				memCache.getStorePendingMap().clear();
				resyncCachesOnAllNotary(msg.getAddress(), false);
				return;
			}
		} else {
			messagesToStore = new ArrayList<>();
			messagesToStore.add(msg);
		}
		// Only the first message's sequence is checked; the rest are stored in list order. While
		// the address is syncing on this channel, messages are queued for replay after ENDMEMCACHE
		// instead of stored.
		if (messagesToStore != null && checkSequence(soc, messagesToStore.get(0), memCache)) {
			for (KMsg msgToStore : messagesToStore) {
				synchronized (syncingCaches) {
					if (syncingCaches.get(soc) != null && syncingCaches.get(soc).contains(address)) {
						memCache.getSnapshotPending().add(msgToStore);
					} else {
						store(address, msgToStore, memCache);
					}
				}
			}
		}
	}

	private void removeUselessSyncing(SocketChannel leaderSoc, String address) {
		synchronized (syncingCaches) {
			for (Map.Entry<SocketChannel, ArrayList<String>> entry : syncingCaches.entrySet()) {
				if (!entry.getKey().equals(leaderSoc)) {
					entry.getValue().remove(address);
				}
			}
		}
	}

	private boolean checkSequence(SocketChannel soc, KMsg msg, MemCache memCache) {
		// If the cache sequence is 5: sequence 6 is accepted, 5 or lower is a duplicate, and 8 is
		// a gap that triggers a resync.
		if (msg.getSequence() <= memCache.getSequence()) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "checkSequence this message was already stored address="
					+ msg.getAddress() + " key=" + msg.getKey() + " sequence=" + msg.getSequence());
			return false;
		} else if (msg.getSequence() != memCache.getSequence() + 1) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "checkSequence we missed some message on " + msg.getAddress()
					+ " memCache.getSequence=" + memCache.getSequence() + " msg.getSequence=" + msg.getSequence());

			// A null channel comes from the pending replay and always resyncs. Otherwise a resync
			// is requested only if the address is not already syncing on this channel, so no
			// second snapshot is asked for.
			// The resync runs after syncingCaches is released, as resyncCaches takes this, then
			// syncingCaches.
			boolean resync = soc == null;
			if (!resync) {
				synchronized (syncingCaches) {
					resync = syncingCaches.get(soc) != null && !syncingCaches.get(soc).contains(memCache.address);
				}
			}
			if (resync) {
				resyncCachesOnAllNotary(msg.getAddress(), false);
			}

			return false;
		} else {
			return true;
		}
	}

	public void store(String address, KMsg msg, MemCache memCache) {
		// Stored messages are set to PUB, so a LEADER_PUB publication is kept like a put.
		msg.setType(KMessage.PUB);
		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
				"store msg address=" + address + " key=" + msg.getKey() + " sequence=" + msg.getSequence());
		// On a notary node, cloneListener must be set before messages arrive.
		if (isNotaryNode) {
			cloneListener.onSet(msg);
		} else {
			memCache.storeLocal(msg, true);
		}
	}

	public ClonePreferences getClonePreferences() {
		return clonePreferences;
	}

	@Override
	public String[] getAddresses() {
		// Returns a copy of the keys, so later cache additions do not change the array.
		return new ArrayList<>(memCaches.keySet()).toArray(new String[0]);
	}

	public String getAddressesStr() {
		return String.join(",", getAddresses());
	}

	/**
	 * add a listner to cache
	 * return true if the cache exist and the listener is added
	 */
	public boolean addListnerForUpdate(MemCacheCallback cacheCallback) {
		if (memCaches.containsKey(cacheCallback.getAddress())) {
			memCaches.get(cacheCallback.getAddress()).setCacheCallback(cacheCallback);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized void onConnectedChange(AtomicBoolean connected, NioClient nioClient) {
		// The syncing list is created only after joinReq succeeds. A failed join leaves the
		// channel without one, and the syncing checks then pass its messages.
		if (connected.get()) {
			try {
				node.joinReq(nioClient);
				syncingCaches.put(nioClient.getChannel(), new ArrayList<>());
			} catch (Exception e) {
				logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
			}
		} else {
			// Dropping the list discards the channel's syncing state.
			syncingCaches.remove(nioClient.getChannel());
		}
		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "onConnectedChange connected=" + connected.get());
	}
	
	public synchronized void onJoined(SocketChannel soc) {
		node.subscribe(soc);
		// A notary node resyncs on join only after setSyncing has run.
		if (!node.isNotaryNode() || notarySynchronized.get()) {
			resyncCaches(soc, getAddressesStr(), true);
		}
	}
	
	public void setCloneListener(CloneListener cloneListener) {
		this.cloneListener = cloneListener;
	}

	public interface CloneListener {
		void onSet(KMsg msg);
	}
	
	public Node getNode() {
		return node;
	}
}
