/*
 * Extends the inherited Zone fields with four integer time figures, begin and end plugin strings,
 * and an instruction file reference. The constructor, setters and getters store and return these
 * values with no checks or conversions.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public class MFG_ProductionLine extends Zone {
	
	/**
	 * The four time fields are independent. Nothing here derives cycleTime from the others or
	 * keeps them consistent, so each must be set on its own.
	 */
	private int	tackTime;
	private int	constitutionTime;
	private int	shippingWindowTime;
	private int	cycleTime;
	private String beginPlugin;
	private String	endPlugin;
	/**
	 * Accessed only through getInstructionFile and setInstructionFile. Its capitalised name is
	 * also the label used in toString output.
	 */
	private String	InstructionFile;
	
	
	
	
	public MFG_ProductionLine() {
		super();
	}




	/**
	 * Twenty-seven arguments go to the superclass and the last seven fill this class's fields in
	 * declaration order.
	 */
	public MFG_ProductionLine(String id, boolean isActive, Timestamp created, String createdBy, Timestamp updated,
			String updatedBy, String name, String noVersion, String description, HashMap<String, String> props,
			String type, String status, String contract, String siteId, String parentZoneId, String thumbnailUrl,
			String graphicId, List<String> levelList, List<String> zoneIds, List<String> thingsIds, String locationId,
			float x, float y, float z, double distance, boolean alarmActive, String state, int tackTime,
			int constitutionTime, int shippingWindowTime, int cycleTime, String beginPlugin, String endPlugin,
			String instructionFile) {
		super(id, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, props, type, status,
				contract, siteId, parentZoneId, thumbnailUrl, graphicId, levelList, zoneIds, thingsIds, locationId, x, y,
				z, distance, alarmActive, state);
		this.tackTime = tackTime;
		this.constitutionTime = constitutionTime;
		this.shippingWindowTime = shippingWindowTime;
		this.cycleTime = cycleTime;
		this.beginPlugin = beginPlugin;
		this.endPlugin = endPlugin;
		// No this. prefix is needed, because the field InstructionFile and the parameter
		// instructionFile differ in case and so do not shadow each other.
		InstructionFile = instructionFile;
	}




	public int getTackTime() {
		return tackTime;
	}




	public void setTackTime(int tackTime) {
		this.tackTime = tackTime;
	}




	public int getConstitutionTime() {
		return constitutionTime;
	}




	public void setConstitutionTime(int constitutionTime) {
		this.constitutionTime = constitutionTime;
	}




	public int getShippingWindowTime() {
		return shippingWindowTime;
	}




	public void setShippingWindowTime(int shippingWindowTime) {
		this.shippingWindowTime = shippingWindowTime;
	}




	public int getCycleTime() {
		return cycleTime;
	}




	public void setCycleTime(int cycleTime) {
		this.cycleTime = cycleTime;
	}




	public String getBeginPlugin() {
		return beginPlugin;
	}




	public void setBeginPlugin(String beginPlugin) {
		this.beginPlugin = beginPlugin;
	}




	public String getEndPlugin() {
		return endPlugin;
	}




	public void setEndPlugin(String endPlugin) {
		this.endPlugin = endPlugin;
	}




	public String getInstructionFile() {
		return InstructionFile;
	}




	public void setInstructionFile(String instructionFile) {
		InstructionFile = instructionFile;
	}




	/**
	 * Lists only the seven fields declared here. Inherited ones such as the id and name are left
	 * out.
	 */
	@Override
	public String toString() {
		return "MFG_ProductionLine [tackTime=" + tackTime + ", constitutionTime=" + constitutionTime
				+ ", shippingWindowTime=" + shippingWindowTime + ", cycleTime=" + cycleTime + ", beginPlugin="
				+ beginPlugin + ", endPlugin=" + endPlugin + ", InstructionFile=" + InstructionFile + "]";
	}
	
	
}
