/*
 * Holds the thirteen fields every model class shares, either all set at once by the full
 * constructor or left at Java defaults by the empty one.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * The fields every model class shares, in the order the subclasses pass them.
 */
public class STDObject {

    private String id;
    private boolean isActive;
    private Timestamp created;
    private String createdBy;
    private Timestamp updated;
    private String updatedBy;
    private String name;
    private String noVersion;
    private String description;
    /**
     * The constructor stores the caller's map itself, not a copy, so later changes the caller
     * makes to it show here.
     */
    private HashMap<String, String> properties;
    private String type;
    private String status;
    private String memo;

    /**
     * Leaves every reference null and isActive false.
     */
    public STDObject() {
        super();
    }

    /**
     * Parameter order matches the field order; several neighbours are Strings, so swapping two of
     * them at a call still compiles.
     */
    public STDObject(String id
                     , boolean isActive
                     , Timestamp created
                     , String createdBy
                     , Timestamp updated
                     , String updatedBy
                     , String name
                     , String noVersion
                     , String description
                     , HashMap<String, String> properties
                     , String type
                     , String status
                     , String memo) {
        this.id = id;
        this.isActive = isActive;
        this.created = created;
        this.createdBy = createdBy;
        this.updated = updated;
        this.updatedBy = updatedBy;
        this.name = name;
        this.noVersion = noVersion;
        this.description = description;
        this.properties = properties;
        this.type = type;
        this.status = status;
        this.memo = memo;
    }
}
