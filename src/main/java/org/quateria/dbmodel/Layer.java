/*
 * Groups the ids of drawings into a layer with an int priority, a focus flag and a zone id. One
 * constructor sets only the three layer fields, and the full one also fills the STDObject fields
 * and the zone id. getDrawingIds creates an empty list on first use, so it never returns null.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Layer holding the identifiers of one or more «Drawing» objects.
 */
public class Layer extends STDObject {

    /*List of identifiers of drawings*/
    private List<String> drawingIds;

    /*The priority of the layer*/
    private int priority;

    /*true to give focus to the layer*/
    private boolean focusable;

    /*Identifier of the zone to which the layer is registered*/
    private String zoneId;

    /**
     * Leaves drawingIds null until getDrawingIds is called, priority at 0, focusable false and
     * zoneId null.
     */
    public Layer() {
    }

    /**
     * Constructor layer
     * @param drawingIds drawingIds
     * @param priority priority
     * @param focusable focusable
     */
    public Layer(	List<String> drawingIds,
				    int priority,
                    boolean focusable) {
        // This constructor makes only the implicit no-argument super call, so the STDObject fields
        // keep whatever that constructor gives them and zoneId stays null.
        this.drawingIds = drawingIds;
        this.priority = priority;
        this.focusable = focusable;
    }

    public Layer(	String uid,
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
                     List<String> drawingIds,
                     int priority,
                     boolean focusable,
                     String zoneId) {
		super(uid, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, properties, type, status, memo);
        this.drawingIds = drawingIds;
        this.priority = priority;
        this.focusable = focusable;
        this.zoneId = zoneId;
    }
    public List<String> getDrawingIds() {
    	// When no list has been set, an empty ArrayList is created and stored, so later calls
    	// return that same list and ids added to it stay on the layer.
    	if (drawingIds == null)
    		drawingIds = new ArrayList<>();
        return drawingIds;
    }

    /**
     * Passing null is accepted; the next getDrawingIds call then replaces it with a new empty
     * list.
     */
    public void setDrawingIds(List<String> drawingIds) {
        this.drawingIds = drawingIds;
    }

    /**
     * A plain int that defaults to 0; no ordering rule is applied to it here.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public String toString() {
        // Reads the field directly, so it prints null rather than [] if no list was ever set or
        // fetched.
        return "Layer [drawingIds=" + drawingIds + ", priority=" + priority + ", focusable=" + focusable + ", zoneId=" + zoneId + "]";
    }
}
