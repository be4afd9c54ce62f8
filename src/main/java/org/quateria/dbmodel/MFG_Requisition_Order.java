/*
 * Holds a product id, destination serial, site and customer ids, an int sequence, a list of work
 * order ids, a delivery place and two dates, on top of the inherited fields. All members are plain
 * field storage with no validation. Printing an instance falls back to the inherited toString.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MFG_Requisition_Order extends STDObject {
	
	private String productId;
	private String destinationSerial;
	private String siteId;
	private String customerId;
	private int sequence;
	/**
	 * Stored by reference with no null guard. getWorkOrderIds returns null until a list is set,
	 * and otherwise shares the caller's list.
	 */
	private List<String> workOrderIds;
	private String deliveryPlaceId;
	/**
	 * Both dates are mutable java.util.Date objects, stored and returned without copying, so
	 * calling setTime on a returned Date changes this order's date. The constructor's created and
	 * updated arguments use java.sql.Timestamp instead.
	 */
	private Date deliveryDate;
	private Date requisitionDate;
	
	
	
	public MFG_Requisition_Order() {
		super();
	}



	/**
	 * Thirteen arguments go to the superclass and the last nine are assigned in declaration order.
	 * deliveryDate and requisitionDate are both Date, so passing them in swapped order still
	 * compiles.
	 */
	public MFG_Requisition_Order(String id, boolean isActive, Timestamp created, String createdBy, Timestamp updated,
			String updatedBy, String name, String noVersion, String description, HashMap<String, String> props,
			String type, String status, String contract, String productId, String destinationSerial, String siteId,
			String customerId, int sequence, List<String> workOrderIds, String deliveryPlaceId, Date deliveryDate,
			Date requisitionDate) {
		super(id, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, props, type, status,
				contract);
		this.productId = productId;
		this.destinationSerial = destinationSerial;
		this.siteId = siteId;
		this.customerId = customerId;
		this.sequence = sequence;
		this.workOrderIds = workOrderIds;
		this.deliveryPlaceId = deliveryPlaceId;
		this.deliveryDate = deliveryDate;
		this.requisitionDate = requisitionDate;
	}



	public String getProductId() {
		return productId;
	}



	public void setProductId(String productId) {
		this.productId = productId;
	}



	public String getDestinationSerial() {
		return destinationSerial;
	}



	public void setDestinationSerial(String destinationSerial) {
		this.destinationSerial = destinationSerial;
	}



	public String getSiteId() {
		return siteId;
	}



	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}



	public String getCustomerId() {
		return customerId;
	}



	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}



	/**
	 * Defaults to 0 with the no-argument constructor. Nothing here checks that it is unique or
	 * ordered across orders.
	 */
	public int getSequence() {
		return sequence;
	}



	public void setSequence(int sequence) {
		this.sequence = sequence;
	}



	public List<String> getWorkOrderIds() {
		return workOrderIds;
	}



	public void setWorkOrderIds(List<String> workOrderIds) {
		this.workOrderIds = workOrderIds;
	}



	public String getDeliveryPlaceId() {
		return deliveryPlaceId;
	}



	public void setDeliveryPlaceId(String deliveryPlaceId) {
		this.deliveryPlaceId = deliveryPlaceId;
	}



	public Date getDeliveryDate() {
		return deliveryDate;
	}



	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}



	public Date getRequisitionDate() {
		return requisitionDate;
	}



	public void setRequisitionDate(Date requisitionDate) {
		this.requisitionDate = requisitionDate;
	}
	

}
