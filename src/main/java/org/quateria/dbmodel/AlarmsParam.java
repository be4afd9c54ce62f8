/*
 * Bundles a date, an alarm level string and a list of behavior strings with the shared STDObject
 * fields. The full constructor passes its first thirteen arguments to STDObject and keeps the last
 * three as passed, with no checks.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class AlarmsParam extends STDObject {

	private Date date;

	private String alarmLevel;

	private List<String> behaviorList;
	
	public AlarmsParam() {
	}
	
	public AlarmsParam(String id,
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
					Date date,
					String alarmLevel,
					List<String> behaviorList) {
		
		super(id, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, properties, type, status, memo);
		this.date = date;
		this.alarmLevel = alarmLevel;
		// The list reference is kept as passed, so later changes the caller makes to that list
		// show through getBehaviorList, and a null list stays null.
		this.behaviorList = behaviorList;
	
	}
	
	public Date getDate() {		return date;	}

	public void setDate(Date date) {		this.date = date;	}

	public String getAlarmLevel() {		return alarmLevel;	}

	public void setAlarmLevel(String level) {		this.alarmLevel = level;	}

	public List<String> getBehaviorList() {		return behaviorList;	}

	public void setBehaviorList(List<String> behaviorList) {    this.behaviorList = behaviorList;	}
	
	@Override
	public String toString() {
		// Prints only the three fields declared here.
		return "AlarmsParam [date=" + date + ", alarmLevel=" + alarmLevel + ", behaviorList="
				+ behaviorList + "]";
	}
	
}
