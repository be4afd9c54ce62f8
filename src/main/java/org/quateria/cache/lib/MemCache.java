/*
 * Keeps an in-memory cache of messages: kvmap maps each key to its latest message in
 * key-comparator order, and kvqueue maps that message's sequence back to the key. storeLocal
 * applies puts (non-empty body) and removes (empty body), keeps both maps in step, and forwards
 * each change to an optional callback. Client, leader and snapshot queues, plus a store-pending
 * map ordered by sequence, hold messages while a client copy and a leader copy are matched by
 * their signature bytes. The running sequence starts at -1 and is overwritten by each stored
 * message. checkLeaderPendingSequences tests whether the leader queue continues that sequence
 * without gaps.
 */
package org.quateria.cache.lib;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.KCache;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.util.Logger;

public class MemCache implements KCache {

    /**
     * Callback that navigate calls once for each cached entry, in key order.
     */
    public interface NextKMsg {
        void invoke(KMsg msg);
    }

	private Logger logger;
	private boolean server = false;
	private boolean primary = false;

    /**
     * Last sequence seen. It is never set below -1, and checkLeaderPendingSequences expects the
     * leader queue to continue from it.
     */
    private long sequence;
    public String address;
    /**
     * Holds one entry per live key; kvqueue holds exactly one sequence for each of those keys, so
     * the two must always be changed together.
     */
    public ConcurrentNavigableMap<String, KMessage> kvmap;
    public ConcurrentNavigableMap<Long, String> kvqueue;

    private ConcurrentLinkedQueue<KMessage> clientPending;
    private ConcurrentLinkedQueue<KMessage> leaderPending;
    private ConcurrentLinkedQueue<KMessage> snapshotPending;

    /**
     * Messages matched by both a client and the leader, keyed by sequence so the lowest can be
     * taken first.
     */
    private ConcurrentNavigableMap<Long, KMessage> storePendingMap;

    // this is my plugable cache
    private MemCacheCallback cacheCallback;

	/**
	 * Server constructor: marks the cache as a server, orders keys with the given comparator and
	 * logs to stderr.
	 */
	public MemCache(boolean primary, String addr, Comparator<String> comparator) {
        this.setServer(true);
        this.setPrimary(primary);
		this.address = addr;
		kvmap = new ConcurrentSkipListMap<String, KMessage>(comparator);
		kvqueue = new ConcurrentSkipListMap<Long, String>(new SequenceComparator());
		storePendingMap = new ConcurrentSkipListMap<Long,KMessage>(new SequenceComparator());
		clientPending = new ConcurrentLinkedQueue<KMessage>();

        leaderPending = new ConcurrentLinkedQueue<KMessage>();
		snapshotPending = new ConcurrentLinkedQueue<KMessage>();
		
		setSequence(-1);
		// with no log folder, the logger writes to stderr
		this.logger = new Logger(null);
	}
	
	/**
	 * Uses CacheComparator for keys and the caller's logger; server and primary keep their default
	 * false.
	 */
	public MemCache(String addr, Logger logger) {
		this.address = addr;
		kvmap = new ConcurrentSkipListMap<String, KMessage>(new CacheComparator());
		kvqueue = new ConcurrentSkipListMap<Long, String>(new SequenceComparator());
        storePendingMap = new ConcurrentSkipListMap<Long,KMessage>(new SequenceComparator());
		clientPending = new ConcurrentLinkedQueue<KMessage>();

        leaderPending = new ConcurrentLinkedQueue<KMessage>();
		snapshotPending = new ConcurrentLinkedQueue<KMessage>();

        setSequence(-1);
        this.logger = logger;
	}
	
	/**
	 * Wraps each value with KMsg.setMessage before handing it to the callback.
	 */
	public void navigate(NextKMsg nextKmsg) {
		for (Map.Entry<String, KMessage> entry: kvmap.entrySet()) {
            KMsg msg = KMsg.setMessage(entry.getValue());
            nextKmsg.invoke(msg);
		}
	}
	
	@Override
	public boolean wasClientPending(KMessage msg) {
        KMsg kmsg = KMsg.setMessage(msg);
        String ttldStr = kmsg.getProp("ttld");
		if (ttldStr != null && !"".equals(ttldStr)) {
			// a message carrying a ttld property always counts as pending
			return true;
		}

        // Signatures are compared by content with Arrays.equals, so an equal copy of a queued
        // message also counts as pending.
        for (KMessage message: this.clientPending) {
            KMsg pendingMsg = (KMsg) message;
            if (Arrays.equals(pendingMsg.getSign(), kmsg.getSign())) {
                return true;
            }
        }
        return false;
	}

	/**
	 * Same test as wasClientPending, run against the leader queue.
	 */
	public boolean wasLeaderPending(KMessage msg) {
        KMsg kmsg = KMsg.setMessage(msg);
		String ttldStr = kmsg.getProp("ttld");
		if (ttldStr != null && !"".equals(ttldStr)) {
			// a message carrying a ttld property always counts as pending
			return true;
		}

        for (KMessage message: this.leaderPending) {
            KMsg pendingMsg = (KMsg) message;
            if (Arrays.equals(pendingMsg.getSign(), kmsg.getSign())) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Removes only the first queued message whose signature matches, returning that queued
	 * instance, or null when none matches.
	 */
	public KMsg removeClientPending(KMessage msg) {
        KMsg kmsg = KMsg.setMessage(msg);
        Iterator<KMessage> iter = this.clientPending.iterator();
        while (iter.hasNext()) {
            KMsg pendingMsg = (KMsg) iter.next();
            if (Arrays.equals(pendingMsg.getSign(), kmsg.getSign())) {
                iter.remove();
                return pendingMsg;
            }
        }
        return null;
	}

	public KMsg removeLeaderPending(KMessage message) {
        KMsg kmsg = KMsg.setMessage(message);
        Iterator<KMessage> iter = this.leaderPending.iterator();
        while (iter.hasNext()) {
            KMsg pendingMsg = (KMsg) iter.next();
            if (Arrays.equals(pendingMsg.getSign(), kmsg.getSign())) {
                iter.remove();
                return pendingMsg;
            }
        }
        return null;
	}

    public KMsg removeSnapshotPending(KMessage message) {
        KMsg kmsg = KMsg.setMessage(message);
        Iterator<KMessage> iter = this.snapshotPending.iterator();
        while (iter.hasNext()) {
            KMsg pendingMsg = (KMsg) iter.next();
            if (Arrays.equals(pendingMsg.getSign(), kmsg.getSign())) {
                iter.remove();
                return pendingMsg;
            }
        }
        return null;
    }

	/**
	 * Clears the client and leader queues and both cache maps; snapshotPending and storePendingMap
	 * keep their contents.
	 */
	@Override
	public void destroy() {
		clientPending.clear();
		leaderPending.clear();
		kvmap.clear();
		kvqueue.clear();
	}
	
	/**
	 * Synchronized so the paired kvqueue and kvmap updates of one store do not interleave with
	 * another store; readers such as get take no lock.
	 */
	@Override
	synchronized public void storeLocal(KMessage msg, boolean synching) {
        KMsg kmsg = KMsg.setMessage(msg);
        String key = kmsg.getKey();
		// SNAPSHOTRESP and keyless messages are logged and dropped before the sequence is touched.
		if (kmsg.getType() == KMessage.SNAPSHOTRESP  ||  key == null) { 
			// Trying to store a SNAPSHOTRESP in the Cache
            logger.log_srvMsg("NodeLib", "MemCache", Logger.WARNING, "StoreLocal msgType = KMessage.SNAPSHOTRESP or key==null");
			return;
		}

        // Every stored message sets the sequence, removes included, so it can move backwards if
        // messages arrive out of order.
        setSequence(kmsg.getSequence());

		if (kmsg.getBodySize()>0) {
			logger.log_srvMsg("NodeLib", "MemCache", Logger.INFO, "StoreLocal add address=" + kmsg.getAddress() + 
                                                    " key=" + key);
			// Example: key "a" stored at sequence 3, then updated at 7. Entry 3 leaves kvqueue and
			// 7 -> "a" is added, keeping one sequence per key.
			if (kvmap.containsKey(key)) {
                KMsg oldMsg = (KMsg) kvmap.get(key);
				// remove old by key in queue 
				long seq = oldMsg.getSequence();
				logger.log_srvMsg("NodeLib", "MemCache", Logger.DEBUG, "StoreLocal update kvqueue remove address=" + 
                                                        address + " key=" + key + " seq=" + seq);
				kvqueue.remove(seq);
			}
			logger.log_srvMsg("NodeLib", "MemCache", Logger.DEBUG, "StoreLocal update kvqueue put address" + 
                                                    address + " key=" + key);
			kvqueue.put(kmsg.getSequence(), key);

			// add the entry to the map will supersede old entry
			kvmap.put(key, kmsg);

            // The callback runs only after kvmap already holds the new message.
            if (cacheCallback!=null) {
                // putData
                cacheCallback.putData(key, kmsg);
            }

		} else {
			// is a remove
			// then remove from both queue and map
			logger.log_srvMsg("NodeLib", "MemCache", Logger.INFO, "StoreLocal remove address= " + address + " key=" + key);
			// A remove for a key that is not cached changes nothing except the sequence.
			if (kvmap.containsKey(key)) {
                KMsg oldMsg = (KMsg) kvmap.get(key);
				// remove old by key in queue 
				long seq = oldMsg.getSequence();
				kvqueue.remove(seq);
				// remove in map, the kvmap
				kvmap.remove(key);
				
				// Remove from the plugged in cache
	
				if (cacheCallback!=null) {
					// removeData
					cacheCallback.removeData(key);
				}
				// need to remove this from the previous as well
				// get the next higher entry
				Map.Entry<Long, String> higherentry = kvqueue.higherEntry(seq);
				// Example: live keys at sequences 2, 5 and 9. Removing the key at 5 finds 9, whose
				// message takes the remove message's previous value and is put back into kvmap
				// under its own key.
				if (higherentry != null) {
		            KMsg nextMsg = KMsg.setMessage(kvmap.get(higherentry.getValue()));
		            nextMsg.setPrevious(kmsg.getPrevious());
		            logger.log_srvMsg("NodeLib", "MemCache", Logger.DEBUG, "StoreLocal update kvmap key=" + nextMsg.getKey() + 
		                     " seq=" + nextMsg.getSequence() + " previous=" + nextMsg.getPrevious());
					kvmap.put(nextMsg.getKey(), nextMsg);
				}
			}
		}
	}
	
	@Override
	public long getSequence() {
		return sequence;
	}
	
	@Override
	public void setSequence (long newSeq) {
		// Values below -1 are ignored; -1 itself means no sequence yet.
		if (newSeq < -1) return;
		this.sequence = newSeq;
	}
	
	@Override
	public long incrSequence() {
		return ++this.sequence;
	}
	
	@Override
	public long getHighestRemainingSequence() {
		// Highest sequence of any live key, or -1 when nothing is cached; this matches the initial
		// sequence value.
		if (!kvqueue.isEmpty())
			return kvqueue.lastKey();
		else
			return -1;
	}

	@Override
	public long getLowestRemainingSequence() {
		if (!kvqueue.isEmpty())
			return kvqueue.firstKey();
		else
			return -1;
	}
    /**
     * Returns -1 when empty.
     */
    public long getLowestSequenceInStorePendingMap() {
        if (!storePendingMap.isEmpty()) {
            return storePendingMap.firstKey();
        }
        else
            return -1;
    }
	
	// get the key for a sequence number
	@Override
	public String getSequenceKey(long seq) {
		// An empty index yields the empty string, but a non-empty index with no entry for seq
		// yields null.
		if (kvqueue != null && kvqueue.size() > 0) {
			return kvqueue.get(seq);
		} else return "";
	}
	
	@Override
	public boolean checkSequences() {
		for (Long key : kvqueue.descendingKeySet()) {
			Long lowerKey = kvqueue.lowerKey(key);
		}
        return true;
	}

	@Override
	public boolean isServer() {
		return server;
	}

	@Override
	public void setServer(boolean server) {
		this.server = server;
	}

    @Override
	public boolean isPrimary() {
		return primary;
	}

    @Override
    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    @Override
	public KMessage get(String key) {
		// The null check is needed because ConcurrentSkipListMap throws NullPointerException on
		// null keys.
		if (key != null) {
			return kvmap.get(key);
		} else return null;
	}

	@Override
	public String getAddress() {
		return this.address;
	}

	/**
	 * Returns the live map, so changes made through it bypass storeLocal, kvqueue and the
	 * callback.
	 */
	@Override
	public ConcurrentNavigableMap<String, KMessage> getKvmap() {
		return kvmap;
	}

    @Override
    public ConcurrentNavigableMap<Long, String> getKvqueue() {
        return kvqueue;
    }

    @Override
	public ConcurrentLinkedQueue<KMessage> getClientPending() {
		return clientPending;
	}

    @Override
    public ConcurrentLinkedQueue<KMessage> getLeaderPending() {
		return leaderPending;
	}

    public ConcurrentLinkedQueue<KMessage> getSnapshotPending() {
        return snapshotPending;
    }

    /**
     * Replaces only kvmap and leaves kvqueue as it is, so the new map's messages must match the
     * sequences kvqueue already indexes.
     */
    public void setKvmap(ConcurrentSkipListMap<String, KMessage> map) {
		this.kvmap = map;
	}

    /**
     * Optional; while it is null, storeLocal updates only its own maps.
     */
    @Override
	public void setCacheCallback(MemCacheCallback cacheCallback) {
		this.cacheCallback = cacheCallback;
	}

	/**
	 * Walks leaderPending in queue order starting from the current sequence, and fails at the
	 * first message that is not exactly one above its predecessor. Example: with sequence 5, a
	 * queue of 6, 7, 8 gives true, while 6, 8 gives false; an empty queue gives true.
	 */
	@Override
	public boolean checkLeaderPendingSequences() {
		long seq = sequence;

        for (KMessage iter : leaderPending) {
            KMsg kMsg = KMsg.setMessage(iter);

            if (kMsg.getSequence() != seq + 1)
                return false;
            seq = kMsg.getSequence();
        }

		return true;
	}

    /**
     * Live map shared with PendingListManager, which puts matched messages here and drains
     * consecutive runs starting from the lowest key.
     */
    public ConcurrentNavigableMap<Long, KMessage> getStorePendingMap() {
        return storePendingMap;
    }

}
