package org.quateria.kalimamq.nodelib;

import org.quateria.kalimamq.netlib.NioClient;

/**
 * Events a client application hears from its node.
 */
public interface ClientCallback {

	void onNewCache(String address);

	void onCacheSynchronized(String address);

	/**
	 * @param status one of Node's CLIENT_STATUS_ constants
	 */
	void onConnectionChanged(int status, NioClient nioClient);
}
