/*
 * Builds node properties files with fresh local ports for the node tests, and polls a condition
 * until it holds. properties writes one folder and one properties file per node name and returns
 * the file path for LoadConfig; waitUntil fails the test once its deadline has passed.
 */
package org.quateria.kalimamq.nodelib;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Node properties files on free ports of this machine, and polling waits, for the tests.
 */
public class Nodes {

	public static int freePort() throws IOException {
		// Port 0 lets the system choose a free port; the socket is closed on return, so the port
		// is released for the caller.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * @param notaryPort port of the notary to join, or 0 for none
	 */
	public static String properties(Path dir, String name, int notaryPort, int watchdog) throws IOException {
		Path files = Files.createDirectories(dir.resolve(name));
		// Each call picks a new ServerPort, so several nodes in one test never share a port; the
		// notary line is added only for a port above 0.
		String text = "NodeName=" + name + "\nServerPort=" + freePort() + "\nFilesPath=" + files + "\nSerialId=serial-" + name
				+ "\nSiteName=site\nZone=zone\nWatchdog=" + watchdog + "\nGenerateMacAddr=true\n"
				+ (notaryPort > 0 ? "NotariesList=127.0.0.1:" + notaryPort + "\n" : "");
		Path file = dir.resolve(name + ".properties");
		Files.writeString(file, text);
		return file.toString();
	}

	public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
		// The wait gives up after 15 s and checks every 20 ms; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
