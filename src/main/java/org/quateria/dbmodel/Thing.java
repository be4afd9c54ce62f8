/*
 * Holds one thing record: the thirteen values passed to STDObject plus a protocol string, zone id,
 * command and value strings, a parent thing id, a list of thing ids, a thumbnail URL, a graphic
 * id, a location id, three float coordinates, a product serial and an auth id. Values go in
 * through the full constructor, or through setters after the no-argument constructor. They come
 * out through getters or toString. Nothing here follows parentThingId or thingsIds to other
 * records, so this class cannot notice a thing that lists itself.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Not declared final, unlike Organisation, Site and Subscribers, so a subclass may add fields or
 * override toString.
 */
public class Thing extends STDObject {

    private String protocolThing;
    private String zoneId;
    private String cmd;
    /**
     * The command and value are both plain Strings, so a numeric reading is kept as text and
     * nothing here parses or range-checks it.
     */
    private String value;
    private String parentThingId;
    /**
     * Holds the caller's List by reference, so later changes made through either side are shared.
     */
    private List<String>thingsIds; 
    private String thumbnailUrl;
    private String graphicId;
    private String locationId;
    /**
     * The coordinates are float, which keeps about seven significant digits; for example, 16777217
     * is stored as 16777216. Under the no-argument constructor they default to 0.0f, which cannot
     * be told apart from a real position at the origin.
     */
    private float x;
    private float y;
    private float z;
    private String productSerial;
    private String authId;

    public Thing() {
        super();
    }
    
    /**
     * The thirteen shared arguments come first, then the fourteen thing values in field order.
     * Many neighbouring parameters share the type String, and x, y and z share float, so swapped
     * arguments compile silently.
     */
    public Thing(      String id 
                     , boolean  isActive
                     , Timestamp  created
                     , String createdBy
                     , Timestamp   updated
                     , String updatedBy
                     , String  name
                     , String noVersion 
                     , String  description
                     , HashMap<String, String> props
                     , String type
                     , String status
                     , String  contract
                     , String protocolThing
                     , String zoneId
                     , String cmd
                     , String value
                     , String parentThingId
                     , List<String> thingsIds
                     , String thumbnailUrl
                     , String graphicId
                     , String locationId
                     , float x
                     , float y
                     , float z
                     , String productSerial
                     , String authId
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
              , contract );

        this.protocolThing = protocolThing;
        this.zoneId = zoneId;
        this.cmd = cmd;
        this.value = value;
        this.parentThingId = parentThingId;
        this.thingsIds = thingsIds;
        this.thumbnailUrl = thumbnailUrl;
        this.graphicId = graphicId;
        this.locationId = locationId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.productSerial = productSerial;
        this.authId = authId;

    }

    public String getProtocolThing() {
        return this.protocolThing;
    }

    public void setProtocolThing(String protocolThing) {
        this.protocolThing = protocolThing;
    }

    public String getZoneId() {
        return this.zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }
    
    public String getCmd() {
        return this.cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getParentThingId() {
        return this.parentThingId;
    }

    public void setParentThingId(String parentThingId) {
        this.parentThingId = parentThingId;
    }

    public List<String> getThingsIds() {
        return this.thingsIds;
    }

    public void setThingsIds(List<String> thingsIds) {
        this.thingsIds = thingsIds;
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

    public String getProductSerial() {
        return this.productSerial;
    }

    public void setProductSerial(String productSerial) {
        this.productSerial = productSerial;
    }

    public String getAuthId() {
        return this.authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    @Override
    public String toString() {
        // Lists the fourteen fields declared here and none inherited. The floats print through
        // Float.toString, so 1.5f shows as x=1.5 and the default 0.0f as x=0.0.
        return "Thing ["
            + "protocolThing=" + protocolThing 
            + ", zoneId=" + zoneId
            + ", cmd=" + cmd 
            + ", value=" + value 
            + ", parentThingId=" + parentThingId 
            + ", thingsIds=" + thingsIds
            + ", thumbnailUrl=" + thumbnailUrl
            + ", graphicId=" + graphicId
            + ", locationId=" + locationId
            + ", x=" + x 
            + ", y=" + y
            + ", z=" + z
            + ", productSerial=" + productSerial 
            + ", authId=" + authId
            + "]";
    }

}
