/*
 * Runs DocumentManager and GitManager against a local bare repository built fresh for each test.
 * bareRepository() commits "version 1" in a seed work tree, clones it bare into server/docs.git
 * and roots the node Logger in node. The sync test pushes a new commit from the seed to show that
 * sync pulls until the file's signature matches the one asked for. The other test drives clone,
 * add, commit and push through GitManager and checks the result with an independent clone.
 */
package org.quateria.contractManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.util.Logger;

/**
 * DocumentManager and GitManager against a bare repository reached by a file:// URL.
 */
class DocumentManagerTest {

	@TempDir
	Path dir;
	Git seed;
	String serverUrl;
	Logger logger;

	static byte[] sign(String text) throws Exception {
		// The expected signature is the SHA-256 of the text, Base64-encoded, as passed to sync.
		return Base64.getEncoder().encode(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
	}

	void commit(String text) throws Exception {
		Files.writeString(dir.resolve("seed/doc.txt"), text);
		seed.add().addFilepattern("doc.txt").call();
		// Author and committer are set explicitly, so the commit does not depend on any Git
		// identity configured on the machine.
		seed.commit().setMessage(text).setAuthor("seed", "seed@localhost").setCommitter("seed", "seed@localhost").call();
	}

	@BeforeEach
	void bareRepository() throws Exception {
		seed = Git.init().setDirectory(dir.resolve("seed").toFile()).setInitialBranch("master").call();
		commit("version 1");
		// The bare clone is what the code under test reaches; the seed stays a plain work tree so
		// later commits can be pushed to it.
		Git.cloneRepository().setBare(true).setURI(dir.resolve("seed").toUri().toString())
				.setDirectory(dir.resolve("server/docs.git").toFile()).call().close();
		// The folder URL ends with a slash once the folder exists, so serverUrl + "docs.git" and
		// the repository name "docs" both lead to server/docs.git.
		serverUrl = dir.resolve("server").toUri().toString();
		// The node folder is where DocumentManager keeps its clone, under git/<name>.
		logger = new Logger(dir.resolve("node").toString());
	}

	@Test
	void syncClonesThenPullsUntilTheSignatureMatches() throws Exception {
		DocumentManager documents = new DocumentManager(serverUrl, "docs", "user", "password", logger);
		// The first sync has no local copy yet, so it must clone before comparing signatures.
		assertTrue(documents.sync("doc.txt", sign("version 1")));
		assertEquals("version 1", Files.readString(dir.resolve("node/git/docs/doc.txt")));
		// the key is relative to the repository, as for getFilePath
		assertEquals(dir.resolve("node/git/docs/doc.txt"), documents.getFilePath("doc.txt"));

		commit("version 2");
		// The push updates the bare repository, so the local copy is now stale and the next sync
		// must pull to match "version 2".
		seed.push().setRemote(serverUrl + "docs.git").setRefSpecs(new RefSpec("master:master")).call();
		assertTrue(documents.sync("doc.txt", sign("version 2")));
		assertEquals("version 2", Files.readString(dir.resolve("node/git/docs/doc.txt")));

		// No commit holds text with this signature, so sync reports false.
		assertFalse(documents.sync("doc.txt", sign("no such version")));
	}

	@Test
	void addCommitAndPushReachTheRepository() throws Exception {
		String url = serverUrl + "docs.git";
		Path work = dir.resolve("work");
		GitManager git = new GitManager(url, work.toString(), logger, "user", "password");
		// The work folder does not exist yet, so cloneOrPull takes the clone path.
		assertTrue(git.cloneOrPull());
		Files.writeString(work.resolve("new.txt"), "new");
		assertTrue(git.add("new.txt"));
		assertTrue(git.commit("add new.txt", "tester"));
		assertTrue(git.push());

		// A separate clone proves the push reached the bare repository, not just the local work
		// tree.
		Git.cloneRepository().setURI(url).setDirectory(dir.resolve("check").toFile()).call().close();
		assertEquals("new", Files.readString(dir.resolve("check/new.txt")));
	}
}
