/*
 * Runs a FileWatcher on its own daemon thread over a temporary directory and checks, step by step,
 * that each of these reaches the callback as an event with a path relative to the watched root: a
 * file present at start, a new subdirectory, a file inside that subdirectory and a deletion.
 */
package org.quateria.util.files;

import static org.quateria.kalimamq.nodelib.Nodes.waitUntil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.util.Logger;

class FileWatcherTest {

	@TempDir
	Path dir;

	@Test
	void newFilesDirectoriesAndDeletionsReachTheCallback() throws Exception {
		Path watched = dir.resolve("watched");
		Files.createDirectories(watched);
		Files.writeString(watched.resolve("old.txt"), "old");
		// A CopyOnWriteArrayList because the watcher thread appends while the test thread reads
		// through waitUntil.
		List<String> events = new CopyOnWriteArrayList<>();
		Thread watcher = new Thread(new FileWatcher(watched, new Logger(dir.toString()), new DirectoryCallback() {
			public void onNewFile(Path file, WatchEvent.Kind<?> event) {
				events.add("file " + watched.relativize(file));
			}

			public void onNewDirectory(Path directory) {
				events.add("dir " + watched.relativize(directory));
			}

			public void onFileDeleted(Path file) {
				events.add("deleted " + watched.relativize(file));
			}
		}));
		// As a daemon thread, a watcher that ignores the final interrupt cannot keep the JVM
		// alive.
		watcher.setDaemon(true);
		watcher.start();
		// Once this event is seen, the watcher is running, so the changes below happen while it is
		// watching.
		waitUntil("file already there", () -> events.contains("file old.txt"));

		Files.createDirectories(watched.resolve("sub"));
		waitUntil("new directory", () -> events.contains("dir sub"));
		// the new directory is watched in turn
		Files.writeString(watched.resolve("sub/new.txt"), "new");
		waitUntil("file in the new directory", () -> events.contains("file sub/new.txt"));
		Files.delete(watched.resolve("old.txt"));
		waitUntil("deletion", () -> events.contains("deleted old.txt"));
		watcher.interrupt();
	}
}
