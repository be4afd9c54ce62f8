/*
 * Keeps a local git clone of documents and checks a file's SHA-256 digest against an expected
 * value, fetching from the remote when the check fails. sync(key, hash) resolves the key under the
 * clone's location and compares the digests. On a mismatch it pulls and compares again; if the
 * file is missing, it clones or pulls and then compares. getSign and checkSign are static and need
 * no instance.
 */
package org.quateria.contractManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import org.quateria.util.Logger;

public class DocumentManager {

	private GitManager gitManager;
	private Logger logger;
	private String gitDirectoryPath;

	public DocumentManager(String gitServerUrl, String gitRepository, String gitUserName, String gitPassword, Logger logger) {
		this.logger = logger;		
		// The clone lives under "git" below the logger's base path, in a subdirectory named by
		// gitRepository.
		this.gitDirectoryPath = logger.getBasePath() + "/git";

		// The remote URI is formed by plain concatenation, so gitServerUrl must already end with
		// the path separator.
		gitManager = new GitManager(gitServerUrl + gitRepository + ".git", gitDirectoryPath + "/" + gitRepository, logger, gitUserName, gitPassword );
	}
			
		
	/**		
     * check file signature and if it's wrong then git pull and then check file again
     * @param documentKey - documentKey
     * @param fileHash - file hash for digital signature check
     * @return true if the file is OK, or false if error.
     * @throws NoSuchAlgorithmException 
     * @throws IOException 
     */
    public boolean sync (String documentKey, byte[] fileHash) throws NoSuchAlgorithmException, IOException {
    
    	// The key is relative to the repository, resolved as getFilePath does.
    	String fileAbsolutePath = getFilePath(documentKey).toString();
    	try {
			// fileHash must be the Base64 text of the digest, not the raw digest, because
			// checkSign encodes before comparing.
			if (checkSign(fileAbsolutePath, fileHash)) return true;
			
			// try get new version
			if (!gitManager.pull()) {
	        	logger.log_srvMsg("ContractManager", "DocumentManager", Logger.ERR, "pull " + gitManager.getRepositoryURI() + " failed" );
				return false;
	        }
			if (checkSign(fileAbsolutePath, fileHash)) return true;
			logger.log_srvMsg("ContractManager", "DocumentManager", Logger.ERR, "signature wrong after pull for " + gitManager.getRepositoryURI()  );
			return false;
		} catch (NoSuchFileException e) {
			logger.log_srvMsg("SmartContractsExample", "TableCallback", Logger.WARNING, e);
			if (!gitManager.cloneOrPull()) {
				logger.log_srvMsg("ContractManager", "DocumentManager", Logger.ERR, "cloneOrPull " + gitManager.getRepositoryURI() + " failed" );
	        	return false;
			}
			if (!checkSign(fileAbsolutePath, fileHash)) {
				logger.log_srvMsg("ContractManager", "DocumentManager", Logger.ERR, "signature wrong after pull for " + gitManager.getRepositoryURI()  );
				return false;
			}
			return true;
		} catch (IOException e) {
			logger.log_srvMsg("ContractManager", "DocumentManager", Logger.ERR, e );
			return false;
		}
    }    
    
    public boolean sync (String documentKey) {
    	// documentKey is not used; the whole repository is cloned or pulled.
    	return gitManager.cloneOrPull();
    }    

    public static boolean checkSign(String scriptPath, byte[] hash) throws NoSuchAlgorithmException, IOException {
		// For SHA-256 the 32-byte digest encodes to 44 Base64 bytes, so hash must be those 44
		// bytes. ContractManager instead compares the raw digest from getSign.
		return Arrays.equals(Base64.getEncoder().encode(getSign(scriptPath)), hash);
	}


	public static byte[] getSign (String path) throws IOException, NoSuchAlgorithmException {
		// Reads the whole file into memory before hashing.
		byte[] array = Files.readAllBytes(Paths.get(path));		
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		return digest.digest(array);
	}
	
	public Path getFilePath (String documentKey) {
		return Paths.get(gitManager.getLocation(), documentKey);
	}
	
}
