/*
 * Extends Thing with capacity data: a capacity type and an alternate, begin and end plugin names,
 * a machine id, use and efficiency integers, and ids for a security category, an inspection plan,
 * a calendar and an instruction file. Its own zone id lives in zoneId2, and the overridden
 * getZoneId and setZoneId use that field instead of Thing's. The zone given to Thing's constructor
 * and the zone read back here are therefore separate values. The full constructor passes 27
 * arguments to Thing, authId among them, then stores the twelve capacity fields as given.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Not final, so it can be subclassed; any subclass also gets the zone accessors that point at
 * zoneId2.
 */
public class MFG_Capacity extends Thing {
	//type of capacity which the thing can make
	private String capacityType;

	/**
	 * An alternate capacity string, stored and returned as given.
	 */
	private String capacityAlt;

	/**
	 * beginPlugin and endPlugin are plain strings; nothing here loads or checks them.
	 */
	private String beginPlugin;

	private String endPlugin;
	
	/**
	 * A machine id kept as a string reference and not resolved here.
	 */
	private String machineId;

	//use of thing
	private int use;

	//efficiency
	private int efficiency;

	//The security category
	public String securityCategoryId;
	
	/**
	 * Public, like securityCategoryId and calendarId, so code can change it directly as well as
	 * through its setter, and the setter then does no extra work.
	 */
	public String InspectionPlanId;

	//zone returned by getZoneId in place of the inherited one
	private String zoneId2;

	//calendar id dedicated to this thing
	public String calendarId;

	/**
	 * A file reference string, stored without any check that the file exists.
	 */
	private String instructionFile;
	
	/**
	 * The implicit super call runs Thing's no-argument constructor, and every field here starts as
	 * null, or 0 for use and efficiency.
	 */
	public MFG_Capacity() 
	{
	}

	public MFG_Capacity(String uid, 
		   boolean isActive,
		   Timestamp created,
		   String createdBy,
		   Timestamp updated,
		   String updatedBy,
		   String name,
		   String noVersion,
		   String description,
		   HashMap<String, String> properties,
		   String type,
		   String status,
		   String memo,
		  	String protocolThing,
		   String zoneId,
			  String cmd,
			  String value,
			 String parentThingId,
		   List<String> thingsIds,
		   String thumbnailUrl,
		   String graphicId,
		   String locationId,
		   float x,
		   float y,
		   float z,
		   String productSerial,
		String capacityType,
	    String capacityAlt,
	    String beginPlugin,
	    String endPlugin,
	    String machineId,
	    int use,
	    int efficiency,
	    String securityCategoryId,
	    String InspectionPlanId,
	    String zoneId2,
	    String calendarId,
	    String instructionFile,
		   String authId) {

		// authId is the last parameter of this constructor but goes to Thing at the end of its
		// argument list, while zoneId goes to Thing and zoneId2 is kept here.
		super(uid, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, properties, type, status, memo, protocolThing, zoneId, cmd, value, parentThingId, thingsIds, thumbnailUrl, graphicId, locationId, x, y, z, productSerial, authId);
		
		this.capacityType = capacityType;
		this.capacityAlt = capacityAlt;
		this.beginPlugin = beginPlugin;
		this.endPlugin = endPlugin;
		this.machineId = machineId;
		this.use = use;
		this.efficiency = efficiency;
		this.securityCategoryId = securityCategoryId;
		this.InspectionPlanId = InspectionPlanId;
		// Kept apart from the zoneId handed to Thing; for example, zoneId "A" with zoneId2 "B"
		// gives getZoneId() == "B".
		this.zoneId2 = zoneId2;
		this.calendarId = calendarId;
	    this.instructionFile = instructionFile;
	}
	
	
	public String getCapacityType() { return capacityType; }

	public void setCapacityType(String capacityType) { this.capacityType  = capacityType; }

	public String getCapacityAlt() { return capacityAlt; }

	public void setCapacityAlt(String capacityAlt) {  this.capacityAlt = capacityAlt; }


	public String getBeginPlugin() { return beginPlugin; }
	
	public void   setBeginPlugin(String beginPlugin) { this.beginPlugin = beginPlugin;}

	public String getEndPlugin() { return endPlugin; }
	
	public void   setEndPlugin(String endPlugin) { this.endPlugin = endPlugin;}

	
	public String getMachineId() { return machineId; }

	public void setMachineId(String machineId) { this.machineId = machineId; }



	/**
	 * use and efficiency are plain ints with no range check, so negative or very large values are
	 * kept as given.
	 */
	public int getUse() { return use; }

	public void setUse(int use) {this.use = use; }

	public int getEfficiency() { return efficiency; }

	public void setEfficiency(int efficiency) { this.efficiency = efficiency; }

	public String getSecurityCategoryId() { return securityCategoryId; }

	public void   setSecurityCategoryId(String scI) { this.securityCategoryId = scI; }

	public String getInspectionPlanId() { return InspectionPlanId; }

	public void   setInspectionPlanId(String InspectionPlanId) { this.InspectionPlanId = InspectionPlanId; }


	/**
	 * Returns zoneId2, not the zoneId given to Thing, and any call to getZoneId on this object,
	 * including one from Thing's own methods, lands here.
	 */
	@Override
	public String getZoneId() { return zoneId2; }

	/**
	 * Writes only zoneId2, so Thing's own zone value stays as it was built.
	 */
	@Override
	public void setZoneId(String zoneId) { this.zoneId2 = zoneId; }

	public String getCalendarId() { return calendarId; }

	public void setCalendarId(String calendarId) { this.calendarId = calendarId; }

	public String getInstructionFile() { return instructionFile; }

	public void setInstructionFile(String ift) { this.instructionFile = ift; }

	@Override
	public String toString() {
		// Prints zoneId2 under the label zoneId and leaves out every field inherited from Thing.
		return "MFG_Capacity [capacityType=" + capacityType + ", capacityAlt="
				+ capacityAlt + ", beginPlugin=" + beginPlugin + ", endPlugin="
				+ endPlugin + ", machineId=" + machineId
				+ ", use=" + use + ", efficiency=" + efficiency + ", securityCategoryId=" + securityCategoryId
				+ ", InspectionPlanId=" + InspectionPlanId
				+ ", zoneId=" + zoneId2 + ", calendarId=" + calendarId
				+ ", instructionFile=" + instructionFile
				+ "]";
	}
	
}
