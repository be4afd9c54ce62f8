/*
 * Forwards node events to a Clone: incoming data, connection status changes and join notices each
 * go to the matching Clone method.
 */
package org.quateria.cache.lib;

import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.CloneCallback;
import org.quateria.kalimamq.nodelib.Node;

public class CloneCallbackImpl implements CloneCallback {

	private Clone clone;

	public CloneCallbackImpl(Clone clone) {
		this.clone = clone;
	}

	@Override
	public void putData(SocketChannel ch, KMessage msg) {
		KMsg kMsg = KMsg.setMessage(msg);
		// fromLeader is always true here, so Clone first drops this address from the syncing lists
		// of every other channel.
		clone.set(ch, kMsg.getAddress(), msg, true);
	}
	
	@Override
	public void onConnectionChanged(int status, NioClient nioClient) {
		// Only CLIENT_STATUS_CONNECTED counts as connected; any other status is handled as a disconnect.
		clone.onConnectedChange(status == Node.CLIENT_STATUS_CONNECTED ? new AtomicBoolean(true) : new AtomicBoolean(false), nioClient);
	}
	
	@Override
	public void onJoined(SocketChannel ch) {
		clone.onJoined(ch);
	}
}
