package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;

/**
 * The program behind a node's server: it accepts devices and receives what they send.
 */
public interface ServerCallback {

	/**
	 * @return true when the device may join with this public key
	 */
	boolean publicKeyExist(String deviceId, String base64PublicKey, String serialId);

	void putData(SocketChannel ch, KMessage msg);
}
