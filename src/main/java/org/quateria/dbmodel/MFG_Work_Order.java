/*
 * Holds a requisition id, a work center, a list of task ids, a product id and quantity, a planned
 * delivery timestamp and an int priority level, on top of the inherited fields. The task id list
 * is the only managed member. getTasksListIds creates an empty list when it is null, and addTaskId
 * does the same before appending an id only if it is not already present. setTasksListIds stores
 * whatever it is given, including null.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MFG_Work_Order extends STDObject {
	
	private String requisitionId;
	private String workCenter;
	/**
	 * Is null after construction with a null argument, or after setTasksListIds(null), until
	 * getTasksListIds or addTaskId runs.
	 */
	private List<String> tasksListIds;
	private String productId;
	private int	productQty;
	private Timestamp plannedDeliveryDate;
	private int priorityLevel;

	
	
	
	public MFG_Work_Order() {
		super();
	}




	/**
	 * Thirteen arguments go to the superclass and the last seven are assigned in declaration
	 * order. productQty and priorityLevel are adjacent ints, so swapping them still compiles.
	 */
	public MFG_Work_Order(String id, boolean isActive, Timestamp created, String createdBy, Timestamp updated,
			String updatedBy, String name, String noVersion, String description, HashMap<String, String> props,
			String type, String status, String contract, String requisitionId, String workCenter,
			List<String> tasksListIds, String productId, int productQty, Timestamp plannedDeliveryDate,
			int priorityLevel) {
		super(id, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, props, type, status,
				contract);
		this.requisitionId = requisitionId;
		this.workCenter = workCenter;
		this.tasksListIds = tasksListIds;
		this.productId = productId;
		this.productQty = productQty;
		this.plannedDeliveryDate = plannedDeliveryDate;
		this.priorityLevel = priorityLevel;
	}




	public String getRequisitionId() {
		return requisitionId;
	}




	public void setRequisitionId(String requisitionId) {
		this.requisitionId = requisitionId;
	}




	public String getWorkCenter() {
		return workCenter;
	}




	public void setWorkCenter(String workCenter) {
		this.workCenter = workCenter;
	}




	public List<String> getTasksListIds() {
		if(this.tasksListIds == null)
			this.tasksListIds = new ArrayList<>();
		return tasksListIds;
	}

	
	/**
	 * Skips ids already present, using List.contains, which compares with equals and scans the
	 * whole list. With [t1], addTaskId("t1") leaves [t1] and addTaskId("t2") gives [t1, t2].
	 * Duplicates can still enter through the list returned by the getter or one passed to the
	 * setter, and a list from outside must support add.
	 */
	public void addTaskId(String taskId) {		
		if(tasksListIds == null)
			this.tasksListIds = new ArrayList<>();

		if(!this.tasksListIds.contains(taskId))
			this.tasksListIds.add(taskId);
	}


	public void setTasksListIds(List<String> tasksListIds) {
		this.tasksListIds = tasksListIds;
	}




	public String getProductId() {
		return productId;
	}




	public void setProductId(String productId) {
		this.productId = productId;
	}




	public int getProductQty() {
		return productQty;
	}




	public void setProductQty(int productQty) {
		this.productQty = productQty;
	}




	/**
	 * Timestamp is mutable and is stored and returned without copying, so changing the returned
	 * object alters this order's planned delivery date.
	 */
	public Timestamp getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}




	public void setPlannedDeliveryDate(Timestamp plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}




	public int getPriorityLevel() {
		return priorityLevel;
	}




	public void setPriorityLevel(int priorityLevel) {
		this.priorityLevel = priorityLevel;
	}




	/**
	 * Reads tasksListIds directly, so it prints null rather than [] when the list was never
	 * created.
	 */
	@Override
	public String toString() {
		return "MFG_Work_Order [requisitionId=" + requisitionId + ", workCenter=" + workCenter + ", tasksListIds="
				+ tasksListIds + ", productId=" + productId + ", productQty=" + productQty + ", plannedDeliveryDate="
				+ plannedDeliveryDate + ", priorityLevel=" + priorityLevel + "]";
	}

	

}
