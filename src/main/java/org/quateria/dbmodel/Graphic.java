/*
 * Adds a single graphic URL string to the shared STDObject fields; the full constructor passes
 * thirteen arguments to STDObject and stores the last one unchecked.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

public final class Graphic extends STDObject {

	private String graphicUrl;
	
	public Graphic() {
	}

	public Graphic(String uid,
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
					String agraphUrl)
	{
	super(uid, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, properties, type, status, memo);
		// Stored as given, with no format check on the URL.
		this.graphicUrl = agraphUrl;
	}
	
	public String getGraphicUrl() {		return this.graphicUrl;	}

	public void setGraphicUrl(String agraphicUrl) {		this.graphicUrl = agraphicUrl;	}
	
	@Override
	public String toString() {
		// Prints only graphicUrl; inherited fields are left out.
		return "Graphic [graphicUrl=" + graphicUrl + "]";
	}

}
