/*
 * Declares a node's set of per-address caches: reading a message by address and key, creating and
 * listing KCache instances, ordering a cache's keys, applying an incoming message with its source
 * channel, and reacting to connection changes.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;

/**
 * The caches a node keeps in step with its notaries.
 */
public interface DataStore {

	KMessage get(String address, String key);

	void destroy();

	void close();

	ConcurrentHashMap<String, KCache> getMemCaches();

	KCache getMemCache(String address);

	void addCache(String address);

	void setCacheComparator(Comparator<String> cmp, String address);

	void set(SocketChannel soc, String address, KMessage message, boolean fromLeader);

	String[] getAddresses();

	void onConnectedChange(AtomicBoolean connected, NioClient nioClient);
}
