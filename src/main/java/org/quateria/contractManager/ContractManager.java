package org.quateria.contractManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.quateria.util.Logger;
import org.quateria.util.crypto.aes.AdvancedEncryptionStandard;
import org.quateria.util.files.DirectoryCallback;
import org.quateria.util.files.FileWatcher;

/*
 * A ContractManager-instance installs, compiles and runs the encrypted contract scripts found in the contracts
 * directory, keeping them by name and by id.
 */
public class ContractManager {
	private Logger logger;
	
	/**
	 * Every installed housing is held under both its name and its id. uninstallContract removes it
	 * from both maps and from contractsList. The maps are synchronized, as the file watcher's thread
	 * installs and removes contracts while callers look them up.
	 */
	private final Map<String, ContractHousing> contractHousings = Collections.synchronizedMap(new HashMap<String, ContractHousing>());
	private final Map<BigDecimal, ContractHousing> contractIdToHousingMap = Collections.synchronizedMap(new HashMap<BigDecimal, ContractHousing>());
	public Hashtable<String, Quateria_Contract> contractsList = new Hashtable<String, Quateria_Contract>();
	public String serviceClassName;
	boolean debug = false;
	private String tmpString;
	private String basePath;
	private String contractsDirectoryPath;
	private ContractCallback contractCallback;
	
	public ContractManager(Logger logger, String userDirectory, ContractCallback contractCallback) {
		this.logger = logger;
		this.contractCallback = contractCallback;
				
		basePath = userDirectory;
		// The base path is normalised to end in a slash, so "/data" yields "/data/contracts/".
		if (!basePath.endsWith("/")) basePath += "/";
		contractsDirectoryPath = basePath + "contracts/";
		File directory = new File(contractsDirectoryPath);
	    if (!directory.exists()) directory.mkdirs();
	    // Creates an empty properties file if none exists. Every contract loaded by path points at
	    // this file, so it always gets a context.
	    File file = new File(basePath + "contractManager.prop");	    
	    try {
			file.createNewFile();
			// The watcher starts only after the file creation succeeded. An IOException is logged
			// and leaves no watcher running.
			if (contractCallback != null) setWatchFile();
		} catch (IOException e) {
			logger.log_srvMsg("ContractManager", "", Logger.ERR, e);
			
		}
		
	}
	
	private void setWatchFile() throws IOException {
		
		 new Thread(new FileWatcher(Paths.get(contractsDirectoryPath), logger, new DirectoryCallback() {			
			@Override
			public void onNewFile(Path file, WatchEvent.Kind<?> event) {
				logger.log_srvMsg("ContractManager", "", Logger.INFO, "onNewFile path: " + file.toString());
				// Names are relative to the contracts directory: ".../contracts/a/b.js" becomes
				// "a/b.js". This is the same key that loadContract and uninstallContract use.
				Properties contractInfos = contractCallback.getContractInfos( Paths.get(contractsDirectoryPath).relativize(file).toString() );
				if (contractInfos == null) {
					logger.log_srvMsg("ContractManager", "", Logger.ERR, "onNewFile error path: " + file.toString() + " contract infos null" );
					return;
				}
				String contractPath = contractInfos.getProperty("contractName");
				// A missing property or malformed Base64 makes decode throw. Neither exception is
				// caught by the catch below.
				byte[] signature = Base64.getDecoder().decode(contractInfos.getProperty("signature"));
				byte[] aesKey = Base64.getDecoder().decode(contractInfos.getProperty("aesKey"));
				byte[] iv = Base64.getDecoder().decode(contractInfos.getProperty("aesIV"));
				try {
					// The signature arrives Base64-decoded, so loadContract compares raw digest
					// bytes.
					loadContract(contractPath, signature, aesKey, iv);	
				} catch (NoSuchAlgorithmException | IOException e) {
					logger.log_srvMsg("ContractManager", "", Logger.ERR, "onNewFile error path: " + file.toString());
					logger.log_srvMsg("ContractManager", "", Logger.ERR, e);
				    				
				}
			}
			
			@Override
			public void onNewDirectory(Path directory) {
				
			}
			
			@Override
			public void onFileDeleted(Path file) {
				System.out.println(Paths.get(contractsDirectoryPath).relativize(file).toString());
				uninstallContract( Paths.get(contractsDirectoryPath).relativize(file).toString() );
				
			}
		})).start();
	}
	
    
	private ContractHousing createContractHousing (Quateria_Contract quateriaContract, URL ContractUrl) throws IOException {
		String Name = quateriaContract.Name;
		logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager createContractHousing contractName " + Name + " ContractUrl " + ContractUrl);
				
		URL PropertiesUrl = null; 		
		tmpString = quateriaContract.PropertiesUrl;
		if (tmpString != null && !tmpString.isEmpty()) {
			// A location starting with "http" is opened as a URL. Anything else is treated as a
			// local file path.
			if (tmpString.startsWith("http")) 
				PropertiesUrl = new URL(tmpString);
			else
				PropertiesUrl = new File(tmpString).toURI().toURL();
						
			if (PropertiesUrl == null) throw new FileNotFoundException("PropertiesUrl [" + PropertiesUrl + "] not found");
		}
		logger.log_srvMsg("ContractManager", "", Logger.INFO, "ScriptHousing name : " + Name + " ContractUrl " + ContractUrl + " PropertiesUrl " + PropertiesUrl);

		ContractHousing scriptHousing = new ContractHousing (Name,ContractUrl,PropertiesUrl);
		scriptHousing.setQuateria_Contract(quateriaContract);
		return scriptHousing;
	} 
	
	private boolean isLoaded(String name) {
		return contractHousings.containsKey(name);
	}
    
	/*
	 * Resolves the contract location to a URL and installs the contract if it is not loaded yet.
	 */
	public void installContract (Quateria_Contract tmpContract, byte[] aesKey, byte[] iv) throws RemoteException {
		String xmlLocation = tmpContract.ContractUrl;
		String contractName = tmpContract.Name;
		
		try {
				logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager Using contract contractName: " + contractName);

				// A name that is already loaded is skipped silently. loadContract uninstalls first
				// so that a reload takes effect.
				if (!isLoaded(contractName)) {
					URL ContractUrl = null;
					if (xmlLocation.startsWith("http"))
						ContractUrl = new URL(xmlLocation);
					else
						ContractUrl = new File(xmlLocation).toURI().toURL();

					if (ContractUrl == null) throw new FileNotFoundException("XML Location [" + xmlLocation + "] not found");
					installContract(ContractUrl, tmpContract, aesKey, iv);
				}


		} 
		catch (IOException e) {
			throw new RemoteException("Error installing contract", e);
		} 
	}
	
	/*
	 * Creates the contract housing, registers it by name and id, and compiles the contract.
	 */
	private void installContract (URL ContractUrl, Quateria_Contract tmpContract, byte[] aesKey, byte[] iv) throws RemoteException {
		String contractName = tmpContract.Name;
		logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager installContract contractName " + contractName);
		
		try {
				logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager Using contract contractName: " + contractName);

				if (!isLoaded(contractName)) {
					if (ContractUrl == null) throw new FileNotFoundException("ContractUrl [" + ContractUrl + "] not found");
					ContractHousing housing = createContractHousing(tmpContract, ContractUrl);
					// A housing without a context is refused before anything is registered.
					if (housing.getContext() == null)
						throw new RemoteException("Not a valid contract URL: " + ContractUrl);
					// The housing is registered before compiling. If decryption or compilation
					// fails it is uninstalled again and the install fails.
					contractIdToHousingMap.put(tmpContract.getId(),housing);
					contractHousings.put(contractName, housing);
					contractsList.put(tmpContract.getName(),tmpContract);
					if (loadContract(housing, aesKey, iv) == null) {
						uninstallContract(contractName);
						throw new RemoteException("Contract not compiled: " + ContractUrl);
					}
				}


		} 
		catch (IOException e) {
			throw new RemoteException("Error installing contract", e);
		} 
	}
	
	/**
	 * 
	 * @param contractName - name of contract to uninstall
	 */
	private void uninstallContract(String contractName) {
		logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager Uninstalling contract: " + contractName);

		ContractHousing housing = contractHousings.get(contractName);
		if (housing == null) {
			logger.log_srvMsg("ContractManager", "", Logger.ERR, "ContractManager Contract not found when attempting to uninstall '" + contractName + "'"); 
			return;
		}
		BigDecimal contractId = housing.getQuateria_Contract().getId();

		contractHousings.remove(contractName);
		contractIdToHousingMap.remove(contractId);			
		contractsList.remove(contractName);
	}
	
	public Quateria_Contract getQuateria_Contract(String contractName) {
		Quateria_Contract contract = null;
		ContractHousing housing = contractHousings.get(contractName);
		if (housing != null)
			contract = housing.getQuateria_Contract();
		
		return contract;
	}
	
	public Quateria_Contract getQuateria_Contract(BigDecimal id) {
		Quateria_Contract contract = null;
		ContractHousing housing = contractIdToHousingMap.get(id);
		if (housing != null)
			contract = housing.getQuateria_Contract();
		
		return contract;
	}
	
	public ContractHousing getContractHousing(String contractName) {
		return contractHousings.get(contractName);
	}
	
	public ContractHousing getContractHousing(BigDecimal id) {
		return contractIdToHousingMap.get(id);
	}
	
	/**
	 * 
	 * @param contractName
	 * @return context for this contract
	 * @throws RemoteException if the contract is not found
	 */
	public ScriptContext getContractContext(String contractName)throws RemoteException {
		ContractHousing housing = contractHousings.get(contractName);
		if (housing != null)
			return housing.getContext();
		throw new UnknownContractException (contractName);
	}
	
	/**
	 * 
	 * @param id
	 * @return context for this contract id
	 * @throws RemoteException if the contract id is not found
	 */
	public ScriptContext getContractContext(BigDecimal id)throws RemoteException {
		ContractHousing housing = contractIdToHousingMap.get(id);
		if (housing != null)
			return housing.getContext();			
		throw new UnknownContractException (id);
	}
	
	/*
	 * Decrypts and compiles the contract source
	 */	
	private CompiledScript loadContract (ContractHousing scriptHousing, byte[] aesKey, byte[] iv) throws IOException {
	
			logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager loadScript script " + scriptHousing.getContractUrl());
		
            CompiledScript script = null;                  

            // Each contract gets its own engine instance. This needs an engine registered under
            // the name "js".
            ScriptEngineManager manager = new ScriptEngineManager();
         	ScriptEngine jsEngine = manager.getEngineByName("js");         	 
         	Compilable eng = (Compilable) jsEngine;
         	
         	try {
				// The contract file, named by the URL's decoded path, is decrypted with the given key
				// and IV and compiled. A ScriptException, IOException or URISyntaxException is logged
				// and leaves the script null.
				script = eng.compile(AdvancedEncryptionStandard.decryptFileToString( aesKey, iv, new File(scriptHousing.getContractUrl().toURI().getPath()), logger )); 
			} catch (ScriptException | IOException | URISyntaxException e) {
				logger.log_srvMsg("ContractManager", "", Logger.ERR, e );
			}
                                   
           	scriptHousing.setScript(script);

            contractHousings.put (scriptHousing.getName(), scriptHousing);
    
            return script;
	}

	/*
	 * Pass in any number of arguments to the function.
	 */
	public Object runFunction (String contractName, String functionName, Object...params) throws NoSuchMethodException, RemoteException {		
		// getContractContext throws UnknownContractException for an unknown name before any
		// function is run.
		return runFunction(getContractHousing(contractName), getContractContext(contractName), functionName, params);
	}
	
	/*
	 * Pass in a contract scriptHousing, context and compiled object plus an array of any number of arguments
	 */
	public Object runFunction (ContractHousing scriptHousing, ScriptContext context, String functionName, Object...args) throws NoSuchMethodException {	
		CompiledScript s = scriptHousing.getScript();
		if (s == null) {
			logger.log_srvMsg("ContractManager", "", Logger.WARNING, "ContractManager runFunction contract not installed " + scriptHousing.getContractUrl() + " function=" + functionName);
			return null;
		}
		// The result is "" when evaluation or invocation throws ScriptException, and null when the
		// contract has no compiled script.
		Object scriptOutput = "";
        try {
        	logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager runFunction " + scriptHousing.getContractUrl() + " function=" + functionName);

			// The script runs in the contract's own context, whose global scope holds its properties.
			if (context != null) s.getEngine().setContext(context);
			// The whole script is evaluated on every call so its functions are defined in the
			// engine. Top-level statements therefore run again each time.
			s.eval();
			Invocable invocable = (Invocable) s.getEngine();
			scriptOutput= invocable.invokeFunction (functionName, args);
		} catch (ScriptException e) {
			logger.log_srvMsg("ContractManager", "", Logger.ERR, e );
		}
		return scriptOutput;
	}
	
	/*
	 * Gets a sorted collection of the installed contract names
	 */
	public Collection<String> getContractList() {
		ArrayList<String> list = new ArrayList<String>();
		// Iterates over a copy, taken under the map's lock.
		Iterator<ContractHousing> i = new ArrayList<ContractHousing>(contractHousings.values()).iterator();

        ContractHousing housing = null;
        
        while (i.hasNext()) {
        	housing = i.next();
        	list.add(housing.getName());
        } 
        // Names are sorted in natural String order.
        Collections.sort (list);
		return list;
	}
	
	/**
	 * remove contract
	 *
	 * @param scriptPath - smart contract path in folder
	 */
    public void removeContract(String scriptPath) {             
    	// The script path is the contract name used as the registry key.
    	uninstallContract(scriptPath);    	
    }

	/**
     * Check the contract signature and then load the contract script by path 
     *
     * @param scriptPath - smart contract path in folder
     * @param scriptHash	- smart contract digital signature to verify it
     * @param aesKey - encryption key
     * @param iv - initial vector
     * @return true if the script is found and loaded without problems, or false if error.
     * @throws NoSuchAlgorithmException 
     * @throws IOException 
     */
    public boolean loadContract(String scriptPath, byte[] scriptHash, byte[] aesKey, byte[] iv) throws NoSuchAlgorithmException, IOException {
            
    	// Each null argument is logged and reported as false rather than thrown.
    	if (scriptPath == null) {
    		logger.log_srvMsg("ContractManager", "", Logger.WARNING, "loadContract scriptPath null");
            return false;
    	}
    	if (scriptHash == null) {
    		logger.log_srvMsg("ContractManager", "", Logger.WARNING, "loadContract scriptHash null, scriptPath: " + scriptPath);
            return false;
    	}
    	if (aesKey == null) {
    		logger.log_srvMsg("ContractManager", "", Logger.WARNING, "loadContract aesKey null, scriptPath: " + scriptPath);
            return false;
    	}
    	if (iv == null) {
    		logger.log_srvMsg("ContractManager", "", Logger.WARNING, "loadContract iv null, scriptPath: " + scriptPath);
            return false;
    	}
 
    	// check signature scripthash
    	String scriptAbsolutePath = contractsDirectoryPath + scriptPath;
    	// This is a raw SHA-256 digest of the file (32 bytes), compared byte for byte with
    	// scriptHash.
    	byte[] hash = DocumentManager.getSign(scriptAbsolutePath);
		if (!Arrays.equals(hash, scriptHash)) {
			logger.log_srvMsg("ContractManager", "", Logger.WARNING, "Smart contract wrong sign, contract: " + scriptPath);
			return false;
		}
    	

    	// An existing contract of the same name must be removed first, because installContract
    	// skips names that are already loaded.
    	if (contractsList.containsKey(scriptPath)) {
    		uninstallContract(scriptPath);
    	}
    	 // set contract info
        Quateria_Contract contract = new Quateria_Contract();
		contract.setName(scriptPath);
    	contract.setContractUrl(scriptAbsolutePath);
    	// All contracts share the single properties file created by the constructor.
    	contract.setPropertiesUrl(basePath + "contractManager.prop");
    	    	
    	Timestamp stamp = new Timestamp(System.currentTimeMillis());
		contract.setCreated(stamp);
		contract.setUpdated(stamp);        		
    	try {
    		logger.log_srvMsg("ContractManager", "", Logger.INFO, "try to load script: " + scriptPath);
    		installContract (contract, aesKey, iv );                
		} catch (Exception e) {
			logger.log_srvMsg("ContractManager", "", Logger.ERR, e );
			return false;
		} 
        return true;
    
    }
    	
}
