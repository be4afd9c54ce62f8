/*
 * Remote exception for a contract looked up by name or by id that is not known, with that name or
 * id in its message.
 */
package org.quateria.contractManager;

import java.math.BigDecimal;
import java.rmi.RemoteException;

public class UnknownContractException extends RemoteException {

	private static final long serialVersionUID = 2817493520764318859L;

	public UnknownContractException(String contractName) {
		super("Unknown contract: " + contractName);
	}

	public UnknownContractException(BigDecimal id) {
		super("Unknown contract id: " + id);
	}
}
