/*
 * Holds one alarm record on top of the shared STDObject fields, adding a level and the ids of a
 * person, a thing and a zone, plus a tag string. The full constructor hands its first thirteen
 * arguments to STDObject and stores the last five as given. The accessors only read or replace
 * fields and do no checks, so null and empty values pass through unchanged.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

public final class Alarms extends STDObject {

	private String level;
	private String personId;
	private String thingId;
	private String zoneId;
	
	private String TAG;

	public Alarms() 
	{
	}
	
	public Alarms(String uid, 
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
				   String alevel,
				   String apersonId,
				   String athingId,
				   String zoneId,
				   String AlarmType) 
	{
		super(uid, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, properties, type, status, memo);
		this.level 				= alevel;
		this.personId			= apersonId;
		this.thingId			= athingId;
		this.zoneId				= zoneId;
		// The last constructor argument, AlarmType, is stored in TAG, so it is read back through
		// getTAG.
		this.TAG				= AlarmType;
	}
	
	public String getLevel() {		return level;	}

	public void setLevel(String alevel) {		this.level = alevel;	}
  
	public String getPersonId() {		return this.personId;	}

	public void setPersonId(String apersonId) {		this.personId = apersonId;	}

	public String getThingId() {		return this.thingId;	}

	public void setThingId(String athingId) {		this.thingId = athingId;	}

	public String getZoneId() { return this.zoneId;	}

	public void setZoneId(String aZoneId) {		this.zoneId = aZoneId;	}

	public String getTAG(){	return this.TAG;}

	public void setTAG(String AlarmType) {	this.TAG = AlarmType;	}

	@Override
	public String toString() {
		// Only the five fields declared here are printed; inherited STDObject fields are left out.
		return "Alarms [level=" + level + ", personId=" + personId
				+ ", thingId=" + thingId + ", zoneId=" + zoneId +
				", TAG=" + TAG + "]";
	}
	
}
