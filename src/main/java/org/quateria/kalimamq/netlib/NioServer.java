/*
 * Accepts and reads every client connection on one selector thread and hands each non-empty read
 * to the node. lastReads holds each open channel with the time it was accepted or last sent data,
 * and acts as the membership record for hasChannel and close. The three device maps are keyed by
 * device id and cleaned by close. An optional daemon thread closes connections silent for longer
 * than the watchdog set for them.
 */
package org.quateria.kalimamq.netlib;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

/**
 * The server side of a node: accepts the connections of other nodes and hands what they send to
 * the node.
 */
public class NioServer implements Runnable {

	private final int port;
	private final Node node;
	private final Logger logger;
	/**
	 * Opened in run and used only by the run thread.
	 */
	private Selector selector;
	/** deviceId -> channel of that device */
	public ConcurrentHashMap<String, SocketChannel> socketDevIdMap = new ConcurrentHashMap<>();
	/** deviceId -> AES session key */
	public ConcurrentHashMap<String, byte[]> socketSessionKeyMap = new ConcurrentHashMap<>();
	/** deviceId -> AES IV */
	public ConcurrentHashMap<String, byte[]> socketIVMap = new ConcurrentHashMap<>();
	/**
	 * A channel is present from accept until close; its value is the time of the last non-empty
	 * read.
	 */
	private final ConcurrentHashMap<SocketChannel, Long> lastReads = new ConcurrentHashMap<>();
	/**
	 * Watchdog in ms per channel, set through setWatchdog.
	 */
	private final ConcurrentHashMap<SocketChannel, Long> watchdogs = new ConcurrentHashMap<>();

	public NioServer(int port, Node node) {
		this.port = port;
		this.node = node;
		this.logger = node.getLogger();
	}

	@Override
	public void run() {
		try (ServerSocketChannel serverChannel = ServerSocketChannel.open()) {
			selector = Selector.open();
			serverChannel.bind(new InetSocketAddress(port));
			serverChannel.configureBlocking(false);
			serverChannel.register(selector, SelectionKey.OP_ACCEPT);
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.INFO, "listening on port " + port);
			ByteBuffer readBuffer = ByteBuffer.allocate(65536);
			// Runs until the selector closes; any IOException ends the server after logging.
			while (selector.isOpen()) {
				selector.select();
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey key = keys.next();
					// Removed from the selected set at once, otherwise the same key would be
					// handled again on the next select.
					keys.remove();
					try {
						if (key.isAcceptable()) {
							SocketChannel ch = serverChannel.accept();
							if (ch != null) {
								ch.configureBlocking(false);
								ch.register(selector, SelectionKey.OP_READ);
								// The accept time counts as the first read, so a watchdog measures
								// silence from the accept.
								lastReads.put(ch, System.currentTimeMillis());
							}
						} else if (key.isReadable()) {
							read((SocketChannel) key.channel(), readBuffer);
						}
					} catch (CancelledKeyException e) {
						// the connection was closed by another thread meanwhile
					}
				}
			}
		} catch (IOException e) {
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, "server on port " + port + " stopped");
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, e);
		}
	}

	private void read(SocketChannel ch, ByteBuffer readBuffer) {
		readBuffer.clear();
		int count;
		try {
			count = ch.read(readBuffer);
		} catch (IOException e) {
			// A read error is handled like end of stream and closes the connection.
			count = -1;
		}
		if (count < 0) {
			close(ch);
		} else if (count > 0) {
			lastReads.put(ch, System.currentTimeMillis());
			// The buffer is shared by all channels and is cleared for the next read.
			node.handleRead(ch, readBuffer, count);
		}
	}

	public boolean hasChannel(SocketChannel ch) {
		// Becomes false once close has removed the channel.
		return ch != null && lastReads.containsKey(ch);
	}

	/**
	 * Writes the whole buffer; safe from several threads.
	 */
	public void sendBuffer(SocketChannel ch, byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		synchronized (ch) {
			try {
				while (buffer.hasRemaining()) {
					// A non-blocking write can accept 0 bytes when the socket buffer is full; the
					// loop spins, holding the lock, until everything is written.
					if (ch.write(buffer) == 0) {
						Thread.onSpinWait();
					}
				}
			} catch (IOException e) {
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.WARNING, "sendBuffer IOException");
				close(ch);
			}
		}
	}

	/**
	 * Closes the connection and forgets its device.
	 */
	public void close(SocketChannel ch) {
		// Removing from lastReads claims the close, so when the watchdog and the selector thread
		// close the same channel only the first continues.
		if (lastReads.remove(ch) == null) {
			return;
		}
		watchdogs.remove(ch);
		for (Map.Entry<String, SocketChannel> entry : socketDevIdMap.entrySet()) {
			// The conditional remove drops a device only while it still maps to this channel, so a
			// device that already joined again on another channel keeps its key and IV.
			if (entry.getValue().equals(ch) && socketDevIdMap.remove(entry.getKey(), ch)) {
				socketSessionKeyMap.remove(entry.getKey());
				socketIVMap.remove(entry.getKey());
			}
		}
		try {
			ch.close();
		} catch (IOException e) {
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.WARNING, "close IOException");
		}
		// The node hears of the close only after the device maps are cleaned.
		node.handleConnectionClose(ch);
	}

	/**
	 * @param watchdog ms of silence after which the connection is closed; 0 or less for none
	 */
	public void setWatchdog(SocketChannel ch, long watchdog) {
		// Replaces any watchdog set before for this channel.
		watchdogs.put(ch, watchdog);
	}

	/**
	 * Every Node.KEEPALIVE_INTERVAL ms, closes each connection silent for longer than the watchdog
	 * its client gave.
	 */
	public void runWatchdog() {
		// Each call starts another thread, which runs until interrupted.
		Thread watchdogThread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(Node.KEEPALIVE_INTERVAL);
				} catch (InterruptedException e) {
					return;
				}
				long now = System.currentTimeMillis();
				for (Map.Entry<SocketChannel, Long> entry : watchdogs.entrySet()) {
					Long lastRead = lastReads.get(entry.getKey());
					// Example: watchdog 3000, last read at 10000, check at 13500 gives 3500 >
					// 3000, so the channel is closed; a value of 0 or less never closes.
					if (entry.getValue() > 0 && lastRead != null && now - lastRead > entry.getValue()) {
						logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.WARNING, "watchdog closes a silent connection");
						close(entry.getKey());
					}
				}
			}
		}, "NioServer-watchdog");
		watchdogThread.setDaemon(true);
		watchdogThread.start();
	}
}
