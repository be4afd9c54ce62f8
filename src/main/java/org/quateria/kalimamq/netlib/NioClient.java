/*
 * Keeps one node's link to one notary alive: the constructor starts a non-blocking connect, and
 * run starts a keep-alive daemon thread, then loops connectAndRead and waitInterval until stop.
 * Each connect attempt and its end are reported to the node and to both callbacks. NodeWorker
 * fills sessionKey, ivBytes and destDeviceId on JOIN_RES; they are cleared when the connection
 * ends, which stops keepAlive and forces a new join. sendBuffer may be called from any thread and
 * writes under the channel's lock.
 */
package org.quateria.kalimamq.netlib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.ClientCallback;
import org.quateria.kalimamq.nodelib.CloneCallback;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

/**
 * The connection of a node to one notary. It connects again after a lost or failed connection,
 * every Node.KEEPALIVE_INTERVAL ms, until stop().
 */
public class NioClient implements Runnable {

	/**
	 * 1024 * 1024 = 1048576 bytes, checked only when sendBuffer is asked to limit size.
	 */
	public static final int MAX_MESSAGE_SIZE = 1024 * 1024;

	private final InetAddress hostAddress;
	private final int port;
	private final Node node;
	private final Logger logger;
	/**
	 * Volatile because the run thread replaces it while sendBuffer, disconnect and stop read it
	 * from other threads.
	 */
	private volatile SocketChannel channel;
	private volatile boolean stopped = false;
	private volatile boolean networkAvailable = true;
	/** AES session key and IV given by the notary when joined, null otherwise */
	public volatile byte[] sessionKey;
	/**
	 * Set together with sessionKey; keepAlive reads both into locals before using them.
	 */
	public volatile byte[] ivBytes;
	public volatile String destDeviceId;

	public NioClient(InetAddress hostAddress, int port, Node node) throws IOException {
		this.hostAddress = hostAddress;
		this.port = port;
		this.node = node;
		this.logger = node.getLogger();
		// the connect begins here, so that the channel names its notary from the start; run() ends it
		this.channel = SocketChannel.open();
		try {
			channel.configureBlocking(false);
			channel.connect(new InetSocketAddress(hostAddress, port));
		} catch (IOException e) {
			// A closed channel is neither pending nor connected, so the first connectAndRead opens
			// a fresh one.
			closeChannel(channel);
		}
	}

	@Override
	public void run() {
		Thread keepAlive = new Thread(this::keepAlive, "NioClient-keepalive");
		keepAlive.setDaemon(true);
		keepAlive.start();
		// 64 KiB, reused for every read and cleared before each one.
		ByteBuffer readBuffer = ByteBuffer.allocate(65536);
		while (!stopped) {
			// When the network is marked unavailable the loop only waits, without trying to
			// connect.
			if (networkAvailable) {
				connectAndRead(readBuffer);
			}
			waitInterval();
		}
	}

	private void connectAndRead(ByteBuffer readBuffer) {
		statusChanged(Node.CLIENT_STATUS_CONNECTING);
		SocketChannel ch = channel;
		try {
			// The connect started by the constructor is finished in blocking mode, so
			// finishConnect waits for it and later reads block.
			if (ch.isConnectionPending()) {
				ch.configureBlocking(true);
				ch.finishConnect();
			} else if (!ch.isConnected()) {
				// A channel from open() is blocking, so connect returns only when connected or
				// throws.
				ch = SocketChannel.open();
				try {
					ch.connect(new InetSocketAddress(hostAddress, port));
				} finally {
					// In finally so a failed connect still replaces the channel; the catch closes
					// it and the next round opens another.
					channel = ch;
				}
			}
		} catch (IOException e) {
			closeChannel(ch);
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, "connection to " + getHostAddress() + ":" + port + " failed");
			node.clientDisconnected(this);
			statusChanged(Node.CLIENT_STATUS_CONN_FAILED);
			return;
		}
		node.clientConnected(this);
		statusChanged(Node.CLIENT_STATUS_CONNECTED);
		try {
			int count;
			// read returns -1 at end of stream; stop or disconnect closing the channel makes a
			// blocked read throw, which also ends the loop.
			while (!stopped && (count = ch.read(readBuffer.clear())) >= 0) {
				node.handleRead(ch, readBuffer, count, this);
			}
		} catch (IOException e) {
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, "connection to " + getHostAddress() + ":" + port + " lost");
		}
		closeChannel(ch);
		// Clearing the key makes NodeWorker treat the next connection as not joined and makes
		// keepAlive stop sending.
		sessionKey = null;
		ivBytes = null;
		destDeviceId = null;
		node.clientDisconnected(this);
		statusChanged(Node.CLIENT_STATUS_DISCONNECTED);
	}

	private void statusChanged(int status) {
		CloneCallback cloneCallback = node.getCloneCallback();
		if (cloneCallback != null) {
			cloneCallback.onConnectionChanged(status, this);
		}
		ClientCallback clientCallback = node.getClientCallBack();
		if (clientCallback != null) {
			clientCallback.onConnectionChanged(status, this);
		}
	}

	/**
	 * Sleeps until KEEPALIVE_INTERVAL ms have passed or stop's notifyAll wakes it; the loop
	 * absorbs early wakeups, and an interrupt stops the client.
	 */
	private void waitInterval() {
		long end = System.currentTimeMillis() + Node.KEEPALIVE_INTERVAL;
		synchronized (this) {
			while (!stopped && System.currentTimeMillis() < end) {
				try {
					// At least 1 ms, because wait(0) would wait with no time limit.
					wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					stopped = true;
				}
			}
		}
	}

	/**
	 * While joined and the node has a watchdog, tells the notary every Node.KEEPALIVE_INTERVAL ms
	 * that this node is alive.
	 */
	private void keepAlive() {
		while (!stopped) {
			waitInterval();
			// Local copies keep a disconnect from clearing the pair between the check and the
			// send.
			byte[] key = sessionKey;
			byte[] iv = ivBytes;
			if (!stopped && key != null && iv != null && node.loadConfig != null && node.loadConfig.getWatchdog() > 0) {
				byte[][] ayt = new byte[2][];
				ayt[0] = node.deviceId.getBytes();
				ayt[1] = new byte[] { KMessage.encodeType(KMessage.AYT) };
				// The AYT message holds two frames, this node's device id and the type byte, and
				// is encrypted with the session key.
				sendBuffer(new KMessage(ayt).getEncryptedBytes(key, iv, logger), true);
			}
		}
	}

	/**
	 * @param limitSize refuse a buffer over MAX_MESSAGE_SIZE
	 */
	public void sendBuffer(byte[] data, boolean limitSize) {
		if (limitSize && data.length > MAX_MESSAGE_SIZE) {
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, "sendBuffer refused, " + data.length + " bytes is over " + MAX_MESSAGE_SIZE);
			return;
		}
		SocketChannel ch = channel;
		// Data for a channel that is not connected is logged and dropped, not queued.
		if (!ch.isConnected()) {
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, "sendBuffer not connected to " + getHostAddress() + ":" + port);
			return;
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// Locking the channel keeps keepAlive and other senders from interleaving their bytes.
		synchronized (ch) {
			try {
				while (buffer.hasRemaining()) {
					ch.write(buffer);
				}
			} catch (IOException e) {
				logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, "sendBuffer IOException " + getHostAddress() + ":" + port);
				// Closing ends the reading loop in connectAndRead, which then reconnects after the
				// interval.
				closeChannel(ch);
			}
		}
	}

	/**
	 * Drops the current connection; the client then connects and joins again.
	 */
	public void disconnect() {
		// The blocked read fails, the session is cleared and run reconnects after the next
		// interval.
		closeChannel(channel);
	}

	/**
	 * Ends the connection and the retries.
	 */
	public void stop() {
		// stopped is set before closing and notifying, so the woken loops see it and end.
		stopped = true;
		closeChannel(channel);
		synchronized (this) {
			notifyAll();
		}
	}

	public void setNetworkAvailable(boolean networkAvailable) {
		this.networkAvailable = networkAvailable;
	}

	private void closeChannel(SocketChannel ch) {
		try {
			ch.close();
		} catch (IOException e) {
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, "close IOException");
		}
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public String getHostAddress() {
		return hostAddress.getHostAddress();
	}

	public int getPort() {
		return port;
	}
}
