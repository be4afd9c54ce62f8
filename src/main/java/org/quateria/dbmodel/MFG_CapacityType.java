/*
 * Holds seven integer figures (setup, move, operation, stdDev, unitaryCost, groupingSize and
 * wipMinimum) and an instruction file reference, on top of the fields it inherits. Values come in
 * through the full constructor or one setter per field and go back out unchanged through the
 * matching getters. No method checks, converts or combines them.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

public class MFG_CapacityType extends STDObject {
	
	/**
	 * The int fields are 0 after the no-argument constructor, because Java zero-initialises
	 * fields. No range or unit is enforced, so negative values are stored as given.
	 */
	private int	setupTime;
	private int	moveTime;
	private int operationTime;
	private int	stdDevTime;
	private int unitaryCost;	
	private int groupingSize; 	
	private int wipMinimum; 
	private String instructionFile;
	
	public MFG_CapacityType() {
		super();
	}

	/**
	 * The first thirteen arguments go straight to the superclass constructor. The last eight fill
	 * this class's fields in declaration order. Swapping two int arguments at a call site still
	 * compiles but stores the wrong figures.
	 */
	public MFG_CapacityType(String id, boolean isActive, Timestamp created, String createdBy, Timestamp updated,
			String updatedBy, String name, String noVersion, String description, HashMap<String, String> props,
			String type, String status, String contract, int setupTime, int moveTime, int operationTime,
			int stdDevTime, int unitaryCost, int groupingSize, int wipMinimum, String instructionFile) {
		super(id, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, props, type, status,
				contract);
		this.setupTime = setupTime;
		this.moveTime = moveTime;
		this.operationTime = operationTime;
		this.stdDevTime = stdDevTime;
		this.unitaryCost = unitaryCost;
		this.groupingSize = groupingSize;
		this.wipMinimum = wipMinimum;
		this.instructionFile = instructionFile;
	}

	public int getSetupTime() {
		return setupTime;
	}

	public void setSetupTime(int setupTime) {
		this.setupTime = setupTime;
	}

	public int getMoveTime() {
		return moveTime;
	}

	public void setMoveTime(int moveTime) {
		this.moveTime = moveTime;
	}

	public int getOperationTime() {
		return operationTime;
	}

	public void setOperationTime(int operationTime) {
		this.operationTime = operationTime;
	}

	public int getStdDevTime() {
		return stdDevTime;
	}

	public void setStdDevTime(int stdDevTime) {
		this.stdDevTime = stdDevTime;
	}

	public int getUnitaryCost() {
		return unitaryCost;
	}

	public void setUnitaryCost(int unitaryCost) {
		this.unitaryCost = unitaryCost;
	}

	public int getGroupingSize() {
		return groupingSize;
	}

	public void setGroupingSize(int groupingSize) {
		this.groupingSize = groupingSize;
	}

	public int getWipMinimum() {
		return wipMinimum;
	}

	public void setWipMinimum(int wipMinimum) {
		this.wipMinimum = wipMinimum;
	}

	public String getInstructionFile() {
		return instructionFile;
	}

	public void setInstructionFile(String instructionFile) {
		this.instructionFile = instructionFile;
	}

	/**
	 * Prints only the eight fields declared here and none of the inherited ones, so two objects
	 * with different ids but equal figures print the same. A null instructionFile shows as the
	 * text null.
	 */
	@Override
	public String toString() {
		return "MFG_CapacityType [setupTime=" + setupTime + ", moveTime=" + moveTime + ", operationTime="
				+ operationTime + ", stdDevTime=" + stdDevTime + ", unitaryCost=" + unitaryCost + ", groupingSize="
				+ groupingSize + ", wipMinimum=" + wipMinimum + ", instructionFile=" + instructionFile + "]";
	}	

}
