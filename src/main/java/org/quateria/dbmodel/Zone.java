/*
 * Extends the shared model fields with a zone's site and parent zone ids, its lists of levels,
 * child zone ids and thing ids, a location id, a position in x, y, z with a distance, and alarm
 * and state values. Built either empty or from the thirteen shared values followed by the fourteen
 * zone ones.
 */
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
    /**
     * Coordinates are floats while distance is a double.
     */
    private float x;
    private float y;
    private float z;
    private double distance;
    private boolean alarmActive;
    private String state;

    /**
     * Leaves every zone and shared reference null, the numbers 0 and the flags false.
     */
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
        // The first thirteen arguments go to STDObject in its own order; the fourteen after them
        // are this class's fields.
        super(id, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, properties, type, status, memo);
        this.siteId = siteId;
        this.parentZoneId = parentZoneId;
        this.thumbnailUrl = thumbnailUrl;
        this.graphicId = graphicId;
        // The three lists are stored as given, not copied, so a caller changing them changes this
        // zone.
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
}
