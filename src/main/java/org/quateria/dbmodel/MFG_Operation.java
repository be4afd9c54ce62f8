/*
 * Adds to the inherited fields a sequence id, an integer operation number, a work center id, a
 * category, two string lists and an instruction file reference. Every member is plain storage: the
 * constructor and setters assign, and the getters return the same objects. No method validates the
 * ids or resolves them to other records.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public class MFG_Operation extends STDObject {
	
	private String sequenceId;
	private int	operationNumber;
	private String workCenterId;
	private String category;
	/**
	 * Both lists are kept by reference, so the caller's list and this object share one instance.
	 * Changes made through the getters, or by the caller after construction, show up here too.
	 */
	private List<String> findings;
	private List<String> subOperationsIds;
	private String instructionFile;
	
	
	public MFG_Operation() {
		super();
	}


	/**
	 * Thirteen arguments go to the superclass and the last seven are assigned in declaration
	 * order. Null lists stay null; no getter here replaces them.
	 */
	public MFG_Operation(String id, boolean isActive, Timestamp created, String createdBy, Timestamp updated,
			String updatedBy, String name, String noVersion, String description, HashMap<String, String> props,
			String type, String status, String contract, String sequenceId, int operationNumber, String workCenterId,
			String category, List<String> findings, List<String> subOperationsIds, String instructionFile) {
		super(id, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, props, type, status,
				contract);
		this.sequenceId = sequenceId;
		this.operationNumber = operationNumber;
		this.workCenterId = workCenterId;
		this.category = category;
		this.findings = findings;
		this.subOperationsIds = subOperationsIds;
		this.instructionFile = instructionFile;
	}


	public String getSequenceId() {
		return sequenceId;
	}


	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}


	public int getOperationNumber() {
		return operationNumber;
	}


	public void setOperationNumber(int operationNumber) {
		this.operationNumber = operationNumber;
	}


	public String getWorkCenterId() {
		return workCenterId;
	}


	public void setWorkCenterId(String workCenterId) {
		this.workCenterId = workCenterId;
	}


	public String getCategory() {
		return category;
	}


	public void setCategory(String category) {
		this.category = category;
	}


	/**
	 * Returns null when no list was ever set, so callers must check before iterating.
	 */
	public List<String> getFindings() {
		return findings;
	}


	public void setFindings(List<String> findings) {
		this.findings = findings;
	}


	public List<String> getSubOperationsIds() {
		return subOperationsIds;
	}


	public void setSubOperationsIds(List<String> subOperationsIds) {
		this.subOperationsIds = subOperationsIds;
	}


	public String getInstructionFile() {
		return instructionFile;
	}


	public void setInstructionFile(String instructionFile) {
		this.instructionFile = instructionFile;
	}


	/**
	 * Covers only the fields declared here. Lists print through their own toString, for example
	 * [a, b], and unset ones print as null.
	 */
	@Override
	public String toString() {
		return "MFG_Operation [sequenceId=" + sequenceId + ", operationNumber=" + operationNumber + ", workCenterId="
				+ workCenterId + ", category=" + category + ", findings=" + findings + ", subOperationsIds="
				+ subOperationsIds + ", instructionFile=" + instructionFile + "]";
	}
	
	
}
