/*
 * Adds a permission id and a label string, libelle, to the shared STDObject fields. The full
 * constructor passes its first thirteen arguments to STDObject and stores the last two as given.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Not declared final, so it can be subclassed, and subclasses inherit these accessors.
 */
public class Group extends STDObject {

	private String 		 permissionId;	

	private String  	 libelle;
	
	/**
	 * Leaves permissionId and libelle null.
	 */
	public Group()	{    }
	
	public Group(	String uid, 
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
    				String permissionId,
    				String libelle) {

	super(uid, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, properties, type, status, memo);
	this.permissionId   = permissionId;
    this.libelle        = libelle;
}

	public String getPermissionId    ( ) {	return permissionId;   }

    public void     setPermissionId  (String permissionId) {		this.permissionId   = permissionId; }
 
    public String   getLibelle       (){	return libelle;	}

    public void     setLibelle       (String libelle) { 	this.libelle        = libelle; } 
   
  @Override
	public String toString() {
		// Prints only the two fields declared here, not the inherited ones.
		return "Group [permissionId=" + permissionId + ", libelle=" + libelle +
				"]";
	}

}
