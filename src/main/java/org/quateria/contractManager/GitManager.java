/*
 * Wraps JGit operations on one working copy at location, using the stored repository URI and
 * username/password credentials for the network calls clone, pull and push. cloneOrPull prepares
 * the working copy. add, commit and push each reopen it per call and close it through
 * try-with-resources, so they expect the clone to exist already. Every operation reports failure
 * by logging through Logger and returning false rather than throwing. Setters change the values
 * used by the next call.
 */
package org.quateria.contractManager;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.quateria.util.Logger;

public class GitManager {

	private String repositoryURI ;
	private Logger logger;
	private String username ;
	private String password ;
	private String location ;

	public GitManager(String repositoryURI, String location, Logger logger,
			String username, String password) {
		this.repositoryURI = repositoryURI;
		this.logger = logger;
		this.username = username;
		this.password = password;
		this.location = location;
	}

	/**
	 * Assumes location already holds a clone; any exception, including a missing repository, is
	 * logged and yields false.
	 */
	public boolean pull() {
        logger.log_srvMsg("GitManager", "Client", Logger.INFO, location +"already exist. Trying to pull "+repositoryURI+"...");
		try (Git git = Git.open(new File(location))) {
			git.pull().setCredentialsProvider(new UsernamePasswordCredentialsProvider(username,password)).call();
			logger.log_srvMsg("GitManager", "Client", Logger.INFO, "QuateriaScriptsTest is up to date");
			return true;
		} catch (Exception ge) {
			logger.log_srvMsg("GitManager", "Client", Logger.ERR, ge);
			return false;
		}
	}
	
	/**
	 * Clones into location; a JGitInternalException from the clone is taken to mean the working
	 * copy is already there and is handed to pull, while other GitAPIException failures return
	 * false.
	 */
	public boolean cloneOrPull(){
		try {
			logger.log_srvMsg("GitManager", "Client", Logger.INFO, "Trying to clone "+repositoryURI+"...");
			CloneCommand clone = Git.cloneRepository().setURI(repositoryURI).setDirectory(new File(location)).setCredentialsProvider(new UsernamePasswordCredentialsProvider(username,password));
			// Closing the returned Git releases the repository handle; the cloned files stay on
			// disk.
			clone.call().close();
			logger.log_srvMsg("GitManager", "Client", Logger.INFO, "Clone "+repositoryURI+" done.");
			return true;
		} catch (JGitInternalException e_exists) {
			return pull(); 
		} catch (GitAPIException e_other){
		   logger.log_srvMsg("SmartContractsExample", "Client", Logger.ERR, e_other);
		   return false;
		}
	}

	/**
	 * filePattern follows JGit add semantics, so "." stages every change under location.
	 */
	public boolean add(String filePattern) {
		try (Git git = Git.open(new File(location))) {
			git.add().addFilepattern(filePattern).call();
			return true;
		} catch (Exception e) {
			logger.log_srvMsg("SmartContractsExample", "Client", Logger.ERR, e);
			return false;
		}
	}
	
	public boolean commit(String message, String author) {
		try (Git git = Git.open(new File(location))) {
			// Author and committer get the same name and an empty email; only what add has staged
			// goes into the commit.
			git.commit().setAuthor(author, "").setCommitter(author, "").setMessage(message).call();			
			return true;
		} catch (GitAPIException | IOException e) {
			logger.log_srvMsg("SmartContractsExample", "Client", Logger.ERR, e);
			return false;
		}
	}
	
	public boolean push() {
		try (Git git = Git.open(new File(location))) {
			// Remote and refs are left to the PushCommand defaults.
			git.push().setCredentialsProvider(new UsernamePasswordCredentialsProvider(username,password)).call();
			return true;
		} catch (GitAPIException | IOException e) {
			logger.log_srvMsg("SmartContractsExample", "Client", Logger.ERR, e);
			return false;
		}
	}
	
	//GETTERS AND SETTERS
	public String getRepositoryURI() {
		return repositoryURI;
	}

	public void setRepositoryURI(String repositoryURI) {
		this.repositoryURI = repositoryURI;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

}
