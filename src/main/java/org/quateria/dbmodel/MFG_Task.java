/*
 * Holds links to a task type, work order, capacity and person, a list of product ids, a task time
 * and a list of sub-task ids, on top of the inherited fields. Only subTasks gets special handling:
 * getSubTasks and addSubTask create an empty list when the field is null, while setSubTasks stores
 * null as given.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MFG_Task extends STDObject {
	
	private String taskTypeId;
	private String workOrderId;
	private String capacityId;
	private List<String> productsList;
	private String personId;
	private	int	taskTime;
	/**
	 * Can be null after either constructor or after setSubTasks(null). Only getSubTasks and
	 * addSubTask replace it with a list.
	 */
	private List<String> subTasks;
	
	
	
	public MFG_Task() {
		super();
	}



	public MFG_Task(String id, boolean isActive, Timestamp created, String createdBy, Timestamp updated,
			String updatedBy, String name, String noVersion, String description, HashMap<String, String> props,
			String type, String status, String contract, String taskTypeId, String workOrderId, String capacityId,
			List<String> productsList, String personId, int taskTime, List<String> subTasks) {
		super(id, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, props, type, status,
				contract);
		this.taskTypeId = taskTypeId;
		this.workOrderId = workOrderId;
		this.capacityId = capacityId;
		this.productsList = productsList;
		this.personId = personId;
		this.taskTime = taskTime;
		this.subTasks = subTasks;
	}



	public String getTaskTypeId() {
		return taskTypeId;
	}



	public void setTaskTypeId(String taskTypeId) {
		this.taskTypeId = taskTypeId;
	}



	public String getWorkOrderId() {
		return workOrderId;
	}



	public void setWorkOrderId(String workOrderId) {
		this.workOrderId = workOrderId;
	}



	public String getCapacityId() {
		return capacityId;
	}



	public void setCapacityId(String capacityId) {
		this.capacityId = capacityId;
	}



	/**
	 * Unlike getSubTasks, this returns null when no products list was set.
	 */
	public List<String> getProductsList() {
		return productsList;
	}



	public void setProductsList(List<String> productsList) {
		this.productsList = productsList;
	}



	public String getPersonId() {
		return personId;
	}



	public void setPersonId(String personId) {
		this.personId = personId;
	}



	public int getTaskTime() {
		return taskTime;
	}



	public void setTaskTime(int taskTime) {
		this.taskTime = taskTime;
	}



	/**
	 * The new empty list is stored in the field, so later adds through the returned list or
	 * through addSubTask go into the same list.
	 */
	public List<String> getSubTasks() {
		if(this.subTasks == null)
			this.subTasks = new ArrayList<>();
		return subTasks;
	}



	public void setSubTasks(List<String> subTasks) {
		this.subTasks = subTasks;
	}



	/**
	 * Appends without checking for duplicates: adding "s1" twice gives [s1, s1]. If the list came
	 * from outside, it must support add, and the caller's list changes too.
	 */
	public void addSubTask(String subTask) {
		if(subTasks == null)
			this.subTasks = new ArrayList<>();
		this.subTasks.add(subTask);		
	}	
	
	
	/**
	 * Prints subTasks as null if the list was never created, even though getSubTasks would return
	 * an empty list.
	 */
	@Override
	public String toString() {
		return "MFG_Task [taskTypeId=" + taskTypeId + ", workOrderId=" + workOrderId + ", capacityId=" + capacityId
				+ ", productsList=" + productsList + ", personId=" + personId + ", taskTime=" + taskTime + ", subTasks="
				+ subTasks + "]";
	}
	
	
	

}
