/*
 * Runs a command-line client against one cache address: it connects a Clone to the notaries named
 * in a node properties file, waits until a notary connection holds a session key, then asks for
 * the address and waits for that cache to report itself synchronized. Next it puts the key and
 * value, polls until get sees it, removes it and polls until get returns null. Each wait goes
 * through waitFor, so any step that does not finish within 20 s ends the process with status 1.
 */
package org.quateria.example;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.quateria.cache.lib.Clone;
import org.quateria.cache.lib.ClonePreferences;
import org.quateria.cache.lib.KMsg;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.ClientCallback;

/**
 * Joins the notaries of a node properties file, asks for a cache, puts a key in it, reads it back,
 * removes it and reads it again.
 */
public class ExampleClient {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: ExampleClient <cache address> <key> <value> [node properties file]");
			return;
		}
		String address = args[0], key = args[1], value = args[2];
		// A fourth argument, when given, replaces the default properties path.
		Clone clone = new Clone(new ClonePreferences(args.length > 3 ? args[3] : "example/client.properties"));
		// A concurrent set, because onCacheSynchronized may add to it on another thread while the
		// main thread polls it in waitFor.
		Set<String> synchronizedCaches = ConcurrentHashMap.newKeySet();
		clone.connect(new ClientCallback() {
			@Override
			public void onNewCache(String cache) {
				System.out.println("new cache " + cache);
			}

			@Override
			public void onCacheSynchronized(String cache) {
				System.out.println("cache synchronized " + cache);
				synchronizedCaches.add(cache);
			}

			@Override
			public void onConnectionChanged(int status, NioClient nioClient) {
				System.out.println("connection to " + nioClient.getHostAddress() + ":" + nioClient.getPort() + " status " + status);
			}
		});
		// A session key appears on a notary connection only after that notary answered the join,
		// so requesting a cache earlier would go to a node not yet joined.
		waitFor("join", () -> clone.getNode().getClientsOfNotary().keySet().stream().anyMatch(c -> c.sessionKey != null));
		clone.addAddressRequest(address);
		clone.subscribeAtRuntime();
		waitFor("cache " + address, () -> synchronizedCaches.contains(address));

		if (!clone.put(address, key, value.getBytes(KMsg.CHARSET))) {
			System.out.println("put of " + key + " refused");
			System.exit(1);
		}
		// The put is not visible at once, so get is polled until it returns a message.
		waitFor("put", () -> clone.get(address, key) != null);
		System.out.println("get " + key + " = " + new String(clone.get(address, key).getBody(), KMsg.CHARSET));

		clone.remove(address, key);
		waitFor("remove", () -> clone.get(address, key) == null);
		System.out.println("get " + key + " after remove = " + clone.get(address, key));
		// System.exit ends the JVM even while node threads are still running.
		System.exit(0);
	}

	/**
	 * Checks done every 50 ms and gives up 20000 ms after the call, printing what timed out and
	 * exiting with status 1.
	 */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				System.out.println("timed out waiting for " + what);
				System.exit(1);
			}
			Thread.sleep(50);
		}
	}
}
