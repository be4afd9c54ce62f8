package org.quateria.contractManager;

import java.util.Properties;

/**
 * Tells the ContractManager how to load a contract file found in its contracts directory.
 */
public interface ContractCallback {

	/**
	 * @param contractPath path of the file relative to the contracts directory
	 * @return contractName, signature, aesKey and aesIV (the last three in Base64), or null
	 */
	Properties getContractInfos(String contractPath);
}
