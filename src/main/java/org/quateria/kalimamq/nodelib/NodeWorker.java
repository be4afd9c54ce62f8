/*
 * Turns raw reads from network threads into whole messages handled in arrival order on one thread.
 * dataReceived copies each read into a queue; run takes them, joins any leftover bytes kept for
 * the same channel, cuts off every complete length-prefixed message and keeps the rest for the
 * next read. A message is sent down the notary path when it came with a NioClient, otherwise down
 * the client path. On either path a connection without a session key accepts only its join
 * message, and later messages are decrypted with that key before reaching the callbacks.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.netlib.NioServer;
import org.quateria.util.Logger;
import org.quateria.util.crypto.rsa.RSAUtil;

/**
 * Joins the bytes a node reads into whole messages, each a 4-byte big-endian length that counts
 * itself then the payload, and handles them in order on its own thread. JOIN messages travel
 * plain, every other one is encrypted with the session key of its connection.
 */
public class NodeWorker implements Runnable {

	private final Node node;
	private final Logger logger;
	/**
	 * Unbounded; filled by the reading threads and drained only by run.
	 */
	private final LinkedBlockingQueue<Received> received = new LinkedBlockingQueue<>();
	/** bytes of a message not yet complete, by channel */
	private final HashMap<SocketChannel, byte[]> partial = new HashMap<>();
	/**
	 * Set through the setters; while null, the messages meant for it are not delivered.
	 */
	private ServerCallback serverCallBack;
	private ClientCallback clientCallBack;
	private CloneCallback cloneCallback;

	private static class Received {
		final SocketChannel ch;
		final byte[] data;
		final NioClient nioClient;

		Received(SocketChannel ch, byte[] data, NioClient nioClient) {
			this.ch = ch;
			this.data = data;
			this.nioClient = nioClient;
		}
	}

	public NodeWorker(Node node) {
		this.node = node;
		this.logger = node.getLogger();
	}

	/**
	 * @param nioClient the notary connection the bytes came from, null for a client of this node's server
	 */
	public void dataReceived(SocketChannel ch, ByteBuffer buffer, int count, NioClient nioClient) {
		// Copies exactly count bytes, so the reading thread can reuse its buffer for the next
		// read.
		received.add(new Received(ch, Arrays.copyOf(buffer.array(), count), nioClient));
	}

	@Override
	public void run() {
		while (true) {
			Received r;
			try {
				r = received.take();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			byte[] data = r.data;
			// partial is touched only by this thread, so a plain HashMap is enough.
			byte[] before = partial.remove(r.ch);
			if (before != null) {
				data = Arrays.copyOf(before, before.length + r.data.length);
				System.arraycopy(r.data, 0, data, before.length, r.data.length);
			}
			int offset = 0;
			// Example: 10 bytes whose first int is 6 give one message of bytes 0 to 5; the next
			// int says 20 but only 4 bytes remain, so the loop breaks and those 4 bytes are kept.
			while (data.length - offset >= 4) {
				int length = ByteBuffer.wrap(data, offset, 4).getInt();
				// A length below 4 cannot hold its own prefix; the rest of this data is dropped
				// and nothing is kept for the channel.
				if (length < 4) {
					logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "invalid message length " + length + ", data dropped");
					offset = data.length;
				} else if (data.length - offset >= length) {
					// The message passed on still starts with its 4-byte length.
					handle(r.ch, Arrays.copyOfRange(data, offset, offset + length), r.nioClient);
					offset += length;
				} else {
					break;
				}
			}
			// Also keeps fewer than 4 leftover bytes, whose length is not yet readable.
			if (offset < data.length) {
				partial.put(r.ch, Arrays.copyOfRange(data, offset, data.length));
			}
		}
	}

	private void handle(SocketChannel ch, byte[] message, NioClient nioClient) {
		try {
			if (nioClient != null) {
				fromNotary(ch, message, nioClient);
			} else {
				fromClient(ch, message);
			}
		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "unreadable message dropped");
			logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
		}
	}

	private static boolean isJoin(KMessage msg, byte subType) {
		// A JOIN message whose sub-type frame starts with the asked byte.
		return msg.getType() == KMessage.JOIN && msg.getFrame(KMessage.FRAME_SUB_TYPE)[0] == subType;
	}

	private void fromNotary(SocketChannel ch, byte[] message, NioClient nioClient) throws Exception {
		// No session key means the connection has not joined yet, including after NioClient
		// cleared it on disconnect.
		if (nioClient.sessionKey == null) {
			// Join messages are plain, so only the 4-byte length is cut off before building.
			KMessage msg = KMessage.build(Arrays.copyOfRange(message, 4, message.length));
			if (!isJoin(msg, KMessage.JOIN_RES)) {
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.WARNING, "message before JOIN_RES dropped");
				return;
			}
			// The IV and session key arrive encrypted with RSA for this node and are opened with
			// its private key.
			nioClient.ivBytes = RSAUtil.decrypt(msg.getFrame(KMessage.FRAME_IV), node.privateKey);
			nioClient.sessionKey = RSAUtil.decrypt(msg.getFrame(KMessage.FRAME_SESSION_KEY), node.privateKey);
			nioClient.destDeviceId = msg.getDeviceId();
			logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.INFO, "joined with " + nioClient.destDeviceId);
			if (cloneCallback != null) {
				cloneCallback.onJoined(ch);
			}
			return;
		}
		KMessage msg = KMessage.decrypt(nioClient.sessionKey, nioClient.ivBytes, message, logger);
		if (msg == null) {
			logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "message from notary cannot be decrypted");
		} else if (msg.isDataMessage() && cloneCallback != null) {
			cloneCallback.putData(ch, msg);
		}
	}

	private void fromClient(SocketChannel ch, byte[] message) {
		NioServer nioServer = node.getNioServer();
		String deviceId = node.getDeviceId(ch);
		// The channel's device id finds the key; no key means this client has not joined.
		byte[] sessionKey = nioServer.socketSessionKeyMap.get(deviceId);
		if (sessionKey == null) {
			KMessage msg = KMessage.build(Arrays.copyOfRange(message, 4, message.length));
			if (!isJoin(msg, KMessage.JOIN_REQ)) {
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.WARNING, "message before JOIN_REQ dropped");
				return;
			}
			// the device's channel is recorded only once the join was accepted, which gives it a new session key
			byte[] before = nioServer.socketSessionKeyMap.get(msg.getDeviceId());
			node.joinRes(ch, msg.getBase64PublicKey(), msg.getSerialID(), msg.getDeviceId());
			// A reference comparison: the device gets this channel only if joinRes stored a new
			// key array for it.
			if (nioServer.socketSessionKeyMap.get(msg.getDeviceId()) != before) {
				nioServer.socketDevIdMap.put(msg.getDeviceId(), ch);
			}
			return;
		}
		KMessage msg = KMessage.decrypt(sessionKey, nioServer.socketIVMap.get(deviceId), message, logger);
		if (msg == null) {
			logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "message from " + deviceId + " cannot be decrypted");
			return;
		}
		if (msg.getType() == KMessage.SUB) {
			// SUB carries the watchdog as decimal text in ms; text that is not a number throws,
			// handle logs it, and the message never reaches serverCallBack.
			nioServer.setWatchdog(ch, Long.parseLong(new String(msg.getFrame(KMessage.FRAME_WATCHDOG))));
		}
		if (serverCallBack != null) {
			serverCallBack.putData(ch, msg);
		}
	}

	public void setServerCallBack(ServerCallback serverCallBack) {
		this.serverCallBack = serverCallBack;
	}

	public void setClientCallBack(ClientCallback clientCallBack) {
		this.clientCallBack = clientCallBack;
	}

	public void setCloneCallback(CloneCallback cloneCallback) {
		this.cloneCallback = cloneCallback;
	}
}
