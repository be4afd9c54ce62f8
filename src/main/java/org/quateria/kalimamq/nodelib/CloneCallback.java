package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;

/**
 * What a node hands to its data store from the notaries it is joined with.
 */
public interface CloneCallback {

	void putData(SocketChannel ch, KMessage msg);

	void onConnectionChanged(int status, NioClient nioClient);

	void onJoined(SocketChannel ch);
}
