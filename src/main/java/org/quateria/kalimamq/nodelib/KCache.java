/*
 * Declares the local cache of one address: messages reachable by key through getKvmap and by
 * sequence number through getKvqueue, a sequence counter with checks, server and primary flags,
 * separate client and leader pending queues, and one MemCacheCallback listener.
 */
package org.quateria.kalimamq.nodelib;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentNavigableMap;

import org.quateria.kalimamq.message.KMessage;

/**
 * A local copy of one address: its messages by key and by sequence, and its pending lists.
 */
public interface KCache {

	boolean wasClientPending(KMessage msg);

	void destroy();

	void storeLocal(KMessage msg, boolean synching);

	long getSequence();

	void setSequence(long newSeq);

	long incrSequence();

	long getHighestRemainingSequence();

	long getLowestRemainingSequence();

	String getSequenceKey(long seq);

	boolean checkSequences();

	boolean isServer();

	void setServer(boolean server);

	boolean isPrimary();

	void setPrimary(boolean primary);

	KMessage get(String key);

	String getAddress();

	/**
	 * Navigable, so keys are held in sorted order.
	 */
	ConcurrentNavigableMap<String, KMessage> getKvmap();

	/**
	 * Maps each sequence number to a key.
	 */
	ConcurrentNavigableMap<Long, String> getKvqueue();

	ConcurrentLinkedQueue<KMessage> getClientPending();

	ConcurrentLinkedQueue<KMessage> getLeaderPending();

	void setCacheCallback(MemCacheCallback cacheCallback);

	boolean checkLeaderPendingSequences();
}
