/*
 * Extends the inherited Thing fields with a reference, a lot size, container, warehouse and
 * production line ids, a security category number, requisition ids, a replaced product id, a list
 * of product ids, an instruction file and a process type. Most members just store and return
 * values. The exception is productsIdsList: its getter creates an empty list on first read and its
 * setter turns null into an empty list, so callers of the getter never see null. The constructor
 * hands twenty-seven arguments to the superclass and keeps the remaining eleven.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MFG_Product extends Thing {
	
	private String reference;
	private int	lotSize;
	private String containerType;
	private String warehouseId;
	private String productionLineId;
	private int securityCategoryId;
	/**
	 * Unlike productsIdsList, this list has no null guard, so getRequisitionIds returns null until
	 * a list is set. Otherwise it returns the caller's own list.
	 */
	private List<String> requisitionIds;
	private String replacedProductId;
	/**
	 * Can still be null right after the full constructor, because that constructor assigns the
	 * argument directly without the guard the setter applies.
	 */
	private List<String> productsIdsList;
	private String instructionFile;
	private String processType;
	
	
	public MFG_Product() {
		super();
	}


	/**
	 * authId comes last in the parameter list but goes to the superclass along with the first
	 * twenty-six arguments. The eleven parameters between productSerial and authId are this
	 * class's own fields.
	 */
	public MFG_Product(String id, boolean isActive, Timestamp created, String createdBy, Timestamp updated,
			String updatedBy, String name, String noVersion, String description, HashMap<String, String> props,
			String type, String status, String contract, String protocolThing, String zoneId, String cmd, String value,
			String parentThingId, List<String> thingsIds, String thumbnailUrl, String graphicId, String locationId,
			float x, float y, float z, String productSerial, String reference, int lotSize,
			String containerType, String warehouseId, String productionLineId, int securityCategoryId,
			List<String> requisitionIds, String replacedProductId, List<String> productsIdsList,
			String instructionFile, String processType, String authId) {
		super(id, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, props, type, status,
				contract, protocolThing, zoneId, cmd, value, parentThingId, thingsIds, thumbnailUrl, graphicId,
				locationId, x, y, z, productSerial, authId);
		this.reference = reference;
		this.lotSize = lotSize;
		this.containerType = containerType;
		this.warehouseId = warehouseId;
		this.productionLineId = productionLineId;
		this.securityCategoryId = securityCategoryId;
		this.requisitionIds = requisitionIds;
		this.replacedProductId = replacedProductId;
		this.productsIdsList = productsIdsList;
		this.instructionFile = instructionFile;
		this.processType = processType;
	}


	public String getReference() {
		return reference;
	}


	public void setReference(String reference) {
		this.reference = reference;
	}


	public int getLotSize() {
		return lotSize;
	}


	public void setLotSize(int lotSize) {
		this.lotSize = lotSize;
	}


	public String getContainerType() {
		return containerType;
	}


	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}


	public String getWarehouseId() {
		return warehouseId;
	}


	public void setWarehouseId(String warehouseId) {
		this.warehouseId = warehouseId;
	}


	public String getProductionLineId() {
		return productionLineId;
	}


	public void setProductionLineId(String productionLineId) {
		this.productionLineId = productionLineId;
	}


	public int getSecurityCategoryId() {
		return securityCategoryId;
	}


	public void setSecurityCategoryId(int securityCategoryId) {
		this.securityCategoryId = securityCategoryId;
	}


	public List<String> getRequisitionIds() {
		return requisitionIds;
	}


	public void setRequisitionIds(List<String> requisitionIds) {
		this.requisitionIds = requisitionIds;
	}


	public String getReplacedProductId() {
		return replacedProductId;
	}


	public void setReplacedProductId(String replacedProductId) {
		this.replacedProductId = replacedProductId;
	}


	/**
	 * Replaces a null list with a new empty ArrayList and stores it, so the first read after a
	 * null construction changes the object's state. Later calls return that same list, and items
	 * added through it persist.
	 */
	public List<String> getProductsIdsList() {
		if(this.productsIdsList == null)
			this.productsIdsList = new ArrayList<>();
		return productsIdsList;
	}


	/**
	 * A null argument therefore leaves an empty list rather than a null field.
	 */
	public void setProductsIdsList(List<String> productsIdsList) {
		if(productsIdsList == null)
			productsIdsList = new ArrayList<>();
		this.productsIdsList = productsIdsList;
	}


	public String getInstructionFile() {
		return instructionFile;
	}


	public void setInstructionFile(String instructionFile) {
		this.instructionFile = instructionFile;
	}


	public String getProcessType() {
		return processType;
	}


	public void setProcessType(String processType) {
		this.processType = processType;
	}


	/**
	 * Reads productsIdsList directly, not through its getter. An object built with a null list
	 * prints productsIdsList=null until the getter or the setter has run, after which it prints
	 * productsIdsList=[].
	 */
	@Override
	public String toString() {
		return "MFG_Product [reference=" + reference + ", lotSize=" + lotSize + ", containerType=" + containerType
				+ ", warehouseId=" + warehouseId + ", productionLineId=" + productionLineId + ", securityCategoryId="
				+ securityCategoryId + ", requisitionIds=" + requisitionIds + ", replacedProductId=" + replacedProductId
				+ ", productsIdsList=" + productsIdsList + ", instructionFile=" + instructionFile + ", processType="
				+ processType + "]";
	}
	
	
	
}
