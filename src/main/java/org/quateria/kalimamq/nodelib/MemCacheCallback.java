package org.quateria.kalimamq.nodelib;

import org.quateria.kalimamq.message.KMessage;

/**
 * A listener plugged into the cache of one address.
 */
public interface MemCacheCallback {

	String getAddress();

	void putData(String key, KMessage msg);

	void removeData(String key);
}
