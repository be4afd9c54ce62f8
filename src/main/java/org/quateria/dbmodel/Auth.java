/*
 * Pairs a password string and a list of group ids with the shared STDObject fields. The full
 * constructor passes its first thirteen arguments to STDObject and stores the last two without
 * checks.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public final class Auth extends STDObject {
	
	private String password;
	
	private List<String> groupIds;

	public Auth() 
	{
	}

	public Auth(String uid, 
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
			   String apersonId,
			   List<String> groupIds) 
	{
		super(uid, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, properties, type, status, memo);
		// The argument named apersonId is what gets stored as the password, so callers must pass
		// the password in that position.
		this.password= apersonId;
		this.groupIds = groupIds;
	}
	
	
	public String getPassword() { return password; }

    public void setPassword(String password) {         this.password = password;    }

	public List<String> getGroupIds() { return groupIds; }

	public void setGroupIds(List<String> groupIds) {         this.groupIds = groupIds;    }

	@Override
	public String toString() {
		// The returned text holds the password field as stored, beside the group ids; inherited
		// fields are not printed.
		return "Auth [password=" + password + ", groupIds=" + groupIds + "]";
	}
	
}
