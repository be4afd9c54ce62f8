package org.quateria.util.files;

import java.nio.file.Path;
import java.nio.file.WatchEvent;

/**
 * Receives what a FileWatcher sees in its directories.
 */
public interface DirectoryCallback {

	void onNewFile(Path file, WatchEvent.Kind<?> event);

	void onNewDirectory(Path directory);

	void onFileDeleted(Path file);
}
