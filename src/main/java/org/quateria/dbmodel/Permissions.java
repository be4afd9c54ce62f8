/*
 * Holds one permissions record: the thirteen values passed to STDObject plus a map from integer
 * keys to strings. The map is set through the full constructor, or through the no-argument
 * constructor and setPermissions. It is read back through getPermissions or toString.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

public class Permissions extends STDObject {

    /**
     * These are public static final int constants, so Java copies their values into calling
     * classes at compile time; changing them requires those callers to be recompiled.
     */
    public static final int SUB = 0;
    public static final int PUBSUB = 1;

    /**
     * The map passed in is stored and returned as is, not copied, so an edit by any holder shows
     * up for every other holder.
     */
    private HashMap<Integer, String>permissions;

    public Permissions() {
        super();
    }
    
    public Permissions(      String id 
                           , boolean isActive
                           , Timestamp created
                           , String createdBy
                           , Timestamp updated
                           , String updatedBy
                           , String name
                           , String noVersion 
                           , String description
                           , HashMap<String, String> props
                           , String type
                           , String status
                           , String contract
                           , HashMap<Integer, String> permissions
    )
    {
        super(  id
              , isActive
              , created
              , createdBy
              , updated
              , updatedBy
              , name 
              , noVersion
              , description
              , props
              , type
              , status
              , contract);

        this.permissions = permissions;
    }

    public HashMap<Integer, String> getPermissions() {
        return this.permissions;
    }

    public void setPermissions(HashMap<Integer, String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public String toString() {
        return "Permissions [" 
            + "permissions=" + permissions  
            + "]";
    }
}
