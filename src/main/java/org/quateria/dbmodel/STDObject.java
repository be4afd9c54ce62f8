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
    private HashMap<String, String> properties;
    private String type;
    private String status;
    private String memo;

    public STDObject() {
        super();
    }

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

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isActive() {
        return this.isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public Timestamp getCreated() {
        return this.created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Timestamp getUpdated() {
        return this.updated;
    }

    public void setUpdated(Timestamp updated) {
        this.updated = updated;
    }

    public String getUpdatedBy() {
        return this.updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNoVersion() {
        return this.noVersion;
    }

    public void setNoVersion(String noVersion) {
        this.noVersion = noVersion;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public HashMap<String, String> getProperties() {
        return this.properties;
    }

    public void setProperties(HashMap<String, String> properties) {
        this.properties = properties;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMemo() {
        return this.memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
