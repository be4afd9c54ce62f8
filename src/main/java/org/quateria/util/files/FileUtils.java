package org.quateria.util.files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

public class FileUtils {

	/**
	 * Keeps each visited file whose absolute path, with / separators, matches the regex.
	 */
	public static class Finder extends SimpleFileVisitor<Path> {
		private final String regex;
		private final ArrayList<Path> found = new ArrayList<Path>();

		public Finder(String regex) {
			this.regex = regex;
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
			if (file.toAbsolutePath().toString().replace("\\", "/").matches(regex)) {
				found.add(file);
			}
			return FileVisitResult.CONTINUE;
		}

		public ArrayList<Path> get() {
			return found;
		}
	}

	/**
	 * @return the last line of the file, or null when it has none
	 */
	public static String readLastLine(File file) throws IOException {
		ArrayList<String> lines = readLastLines(file, 1);
		return lines.isEmpty() ? null : lines.get(0);
	}

	/**
	 * @return up to n last lines of the file, the last line first; empty when the file cannot be read
	 */
	public static ArrayList<String> readLastLines(File file, int n) {
		ArrayList<String> lines = new ArrayList<String>();
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			long end = raf.length();
			long pos = end - 1;
			// a line break that ends the file closes the last line
			if (pos >= 0) {
				raf.seek(pos);
				if (raf.read() == '\n') {
					end = pos;
				}
			}
			for (pos = end - 1; pos >= -1 && lines.size() < n; pos--) {
				int c = -1;
				if (pos >= 0) {
					raf.seek(pos);
					c = raf.read();
				}
				if (pos == -1 || c == '\n') {
					byte[] line = new byte[(int) (end - pos - 1)];
					raf.seek(pos + 1);
					raf.readFully(line);
					if (pos >= 0 || line.length > 0) {
						lines.add(new String(line, StandardCharsets.UTF_8).replace("\r", ""));
					}
					end = pos;
				}
			}
		} catch (IOException e) {
			return lines;
		}
		return lines;
	}

	/**
	 * Waits until this caller creates the lock file itself.
	 */
	public static void lockFile(File lockFile) throws IOException {
		while (!lockFile.createNewFile()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("interrupted while waiting for " + lockFile, e);
			}
		}
	}

	public static void copy(File source, File destination) throws IOException {
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
