package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * A zone of a site: its place in the zone tree, its levels, zones and things, and its position.
 */
public class Zone extends STDObject {

    private String siteId;
    private String parentZoneId;
    private String thumbnailUrl;
    private String graphicId;
    private List<String> levelList;
    private List<String> zoneIds;
    private List<String> thingsIds;
    private String locationId;
    private float x;
    private float y;
    private float z;
    private double distance;
    private boolean alarmActive;
    private String state;

    public Zone() {
        super();
    }

    public Zone(String id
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
                , String memo
                , String siteId
                , String parentZoneId
                , String thumbnailUrl
                , String graphicId
                , List<String> levelList
                , List<String> zoneIds
                , List<String> thingsIds
                , String locationId
                , float x
                , float y
                , float z
                , double distance
                , boolean alarmActive
                , String state) {
        super(id, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, properties, type, status, memo);
        this.siteId = siteId;
        this.parentZoneId = parentZoneId;
        this.thumbnailUrl = thumbnailUrl;
        this.graphicId = graphicId;
        this.levelList = levelList;
        this.zoneIds = zoneIds;
        this.thingsIds = thingsIds;
        this.locationId = locationId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.distance = distance;
        this.alarmActive = alarmActive;
        this.state = state;
    }

    public String getSiteId() {
        return this.siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getParentZoneId() {
        return this.parentZoneId;
    }

    public void setParentZoneId(String parentZoneId) {
        this.parentZoneId = parentZoneId;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getGraphicId() {
        return this.graphicId;
    }

    public void setGraphicId(String graphicId) {
        this.graphicId = graphicId;
    }

    public List<String> getLevelList() {
        return this.levelList;
    }

    public void setLevelList(List<String> levelList) {
        this.levelList = levelList;
    }

    public List<String> getZoneIds() {
        return this.zoneIds;
    }

    public void setZoneIds(List<String> zoneIds) {
        this.zoneIds = zoneIds;
    }

    public List<String> getThingsIds() {
        return this.thingsIds;
    }

    public void setThingsIds(List<String> thingsIds) {
        this.thingsIds = thingsIds;
    }

    public String getLocationId() {
        return this.locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public float getX() {
        return this.x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return this.y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return this.z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public double getDistance() {
        return this.distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isAlarmActive() {
        return this.alarmActive;
    }

    public void setAlarmActive(boolean alarmActive) {
        this.alarmActive = alarmActive;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
