/*
 * Describes a behavior by a type string, optional Integer minimum and maximum, and a list of
 * admitted Integer values, added to the STDObject fields. The full constructor passes its first
 * thirteen arguments to STDObject and stores the other four unchecked, so nothing here enforces
 * that minimum is no greater than maximum.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public final class Behavior extends STDObject {

	private String behaviorType;

	/**
	 * Integer rather than int, so a bound may be null; callers that unbox it must check for null
	 * first.
	 */
	private Integer maximum;

	private Integer minimum;

	/**
	 * Stored by reference as passed; stays null after the no-argument constructor until set.
	 */
	private List<Integer> admited;

	/**
	 * Leaves all four fields declared here null.
	 */
	public Behavior()	{    }
	
	public Behavior(String uid, 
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
			   String behaviorType,
			   Integer maximum,
			   Integer minimum,
			   List<Integer> admited) 
	{
		super(uid, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, properties, type, status, memo);
		this.behaviorType = behaviorType;
		this.maximum      = maximum;
		this.minimum      = minimum;
		this.admited      = admited;
	}
	
	public String getBehaviorType() {    return behaviorType; 	}

	public void setBehaviorType(String behaviorType) {   this.behaviorType = behaviorType;  	}

	public Integer getMaximum() {    return maximum;  	}

	public void setMaximum(Integer maximum) {	this.maximum = maximum;	}

	public Integer getMinimum() {		return minimum;	}

	public void setMinimum(Integer minimum) {		this.minimum = minimum;	}

	public List<Integer> getAdmited() {		return admited;	}

	public void setAdmited(List<Integer> admited) {		this.admited = admited;	}
	
}
