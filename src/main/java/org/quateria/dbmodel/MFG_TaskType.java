/*
 * Describes a task type through a capacity type id, lists of part references and sub-task type
 * ids, an int operation time, a category with a separate category name, and an instruction file,
 * on top of the inherited fields. The full constructor and one setter per field store values as
 * given, and the getters return them. No method checks that category and categoryName agree.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public class MFG_TaskType extends STDObject {
	
	private String capacityTypeId;
	/**
	 * Both lists are kept by reference with no null guard. The getters return null if a list is
	 * unset, and otherwise the very list the caller supplied.
	 */
	private List<String> partsReferences;
	private List<String> subTaskTypeIds;
	/**
	 * Defaults to 0 with the no-argument constructor. No method here sums or otherwise combines it
	 * with the sub-task types.
	 */
	private int	operationTime;
	private String category;
	private String categoryName;
	private String instructionFile;
	
	
	
	public MFG_TaskType() {
		super();
	}



	/**
	 * Thirteen arguments go to the superclass and the last seven fill this class's fields in
	 * order. category and categoryName are adjacent Strings, so swapping them compiles without
	 * error.
	 */
	public MFG_TaskType(String id, boolean isActive, Timestamp created, String createdBy, Timestamp updated,
			String updatedBy, String name, String noVersion, String description, HashMap<String, String> props,
			String type, String status, String contract, String capacityTypeId, List<String> partsReferences,
			List<String> subTaskTypeIds, int operationTime, String category, String categoryName,
			String instructionFile) {
		super(id, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, props, type, status,
				contract);
		this.capacityTypeId = capacityTypeId;
		this.partsReferences = partsReferences;
		this.subTaskTypeIds = subTaskTypeIds;
		this.operationTime = operationTime;
		this.category = category;
		this.categoryName = categoryName;
		this.instructionFile = instructionFile;
	}



	public String getCapacityTypeId() {
		return capacityTypeId;
	}



	public void setCapacityTypeId(String capacityTypeId) {
		this.capacityTypeId = capacityTypeId;
	}



	public List<String> getPartsReferences() {
		return partsReferences;
	}



	public void setPartsReferences(List<String> partsReferences) {
		this.partsReferences = partsReferences;
	}



	public List<String> getSubTaskTypeIds() {
		return subTaskTypeIds;
	}



	public void setSubTaskTypeIds(List<String> subTaskTypeIds) {
		this.subTaskTypeIds = subTaskTypeIds;
	}



	public int getOperationTime() {
		return operationTime;
	}



	public void setOperationTime(int operationTime) {
		this.operationTime = operationTime;
	}



	public String getCategory() {
		return category;
	}



	public void setCategory(String category) {
		this.category = category;
	}



	public String getCategoryName() {
		return categoryName;
	}



	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}



	public String getInstructionFile() {
		return instructionFile;
	}



	public void setInstructionFile(String instructionFile) {
		this.instructionFile = instructionFile;
	}



	/**
	 * Output begins with TaskType [ and lists only the seven fields declared here, leaving out the
	 * inherited ones.
	 */
	@Override
	public String toString() {
		return "TaskType [capacityTypeId=" + capacityTypeId + ", partsReferences=" + partsReferences
				+ ", subTaskTypeIds=" + subTaskTypeIds + ", operationTime=" + operationTime + ", category=" + category
				+ ", categoryName=" + categoryName + ", instructionFile=" + instructionFile + "]";
	}
	
	
	

}
