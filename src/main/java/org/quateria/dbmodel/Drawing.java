package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Object defining the property of any drawnable form
 * @see STDObject
 */
public class Drawing extends STDObject {

    /*Rectangle*/
    public static final String TYPE_RECTANGLE = "rectangle";
    /*Oval shape*/
    public static final String TYPE_ELLIPSE = "ellipse";
    /*line segment*/
    public static final String TYPE_LINE = "line";
    /*Triangle*/
    public static final String TYPE_TRIANGLE = "triangle";
    /*Stroke form*/
    public static final String STYLE_STROKE = "stroke";
    /*Filled form*/
    public static final String STYLE_FILL = "fill";
    /*Stroked and filled form*/
    public static final String STYLE_STROKE_AND_FILL = "stroke and fill";
    /*Straight stroke*/
    public static final String STYLE_LINE = "line";
    /*Arrow line*/
    public static final String STYLE_ARROW = "arrow";

    /*The x coordinate of the center of drawing*/
    private float centerX;

    /*the y coordinate of the center of the drawing*/
    private float centerY;

    /*The angle of inclination of the form*/
    private float angle;

    /*The width of the form*/
    private float width;

    /*The height of the form*/
    private float height;

    /*The thickness of the stroke of the form*/
    private float strokeWidth;

    /*true to give focus to drawing*/
    private boolean focusable;

    /*true to allow resize drawing*/
    private boolean rescalable;

    /*true to allow clickable drawing*/
    private boolean clickable;

    /*true to be able to successfully perform a long click on the drawing*/
    private boolean longClickable;

    /*true to allow rotation of the drawing*/
    private boolean rotationable;

    /*true to indicate that the drawing is selected*/
    private boolean selected;

    /*true to indicate that the drawing is fixed or false if not*/
    private boolean fixed;

    /*The color of the drawing*/
    private int color;

    /*The transparency of the drawing*/
    private int alpha;

    /*The style of the drawing*/
    private String style;

    /**
     * an ArrayList of "drawingId" which is the entry point of a sub drawing
     */
    private ArrayList<String> drawingIds;

    /*Identifier of the zone to which the drawing is registered*/
    private String zoneId;

    /**
     * Leaves the numbers at 0, the flags false, and style, drawingIds and zoneId null.
     * getDrawingIds replaces the null list on its first call.
     */
    public Drawing() {

    }

    /**
     * DWG constructor
     * @param uid uid
     * @param isActive isActive
     * @param created created
     * @param createdBy createdBy
     * @param updated updated
     * @param updatedBy updatedBy
     * @param name name
     * @param noVersion noVersion
     * @param description description
     * @param properties properties
     * @param type type
     * @param status status
     * @param memo memo
     * @param centerX centerX
     * @param centerY centerY
     * @param angle angle
     * @param width width
     * @param height height
     * @param strokeWidth strokeWidth
     * @param focusable focusable
     * @param rescalable rescalable
     * @param clickable clickable
     * @param longClickable longClickable
     * @param rotationable rotationable
     * @param selected selected
     * @param fixed fixed
     * @param color color
     * @param alpha alpha
     * @param style style
     * @param drawingIds drawingIds
     * @param zoneId zoneId
     */
    public Drawing(String uid,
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
                   float centerX,
                   float centerY,
                   float angle,
                   float width,
                   float height,
                   float strokeWidth,
                   boolean focusable,
                   boolean rescalable,
                   boolean clickable,
                   boolean longClickable,
                   boolean rotationable,
                   boolean selected,
                   boolean fixed,
                   int color,
                   int alpha,
                   String style,
                   ArrayList<String> drawingIds,
                   String zoneId) {
        // Nothing is validated. type and style accept any string, not only the TYPE_ and STYLE_
        // constants. TYPE_LINE and STYLE_LINE share the value "line", so that string alone does
        // not show which set it came from.
        super(uid, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, properties, type, status, memo);
        this.centerX = centerX;
        this.centerY = centerY;
        this.angle = angle;
        this.width = width;
        // width, height, angle and strokeWidth may be negative or zero; nothing here rejects them.
        this.height = height;
        this.strokeWidth = strokeWidth;
        this.focusable = focusable;
        this.rescalable = rescalable;
        this.clickable = clickable;
        this.longClickable = longClickable;
        this.rotationable = rotationable;
        this.selected = selected;
        this.fixed = fixed;
        // color and alpha are raw ints stored without any range check.
        this.color = color;
        this.alpha = alpha;
        this.style = style;
        // The list is kept by reference, so the caller's list and this drawing share later
        // changes.
        this.drawingIds = drawingIds;
        this.zoneId = zoneId;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean isRescalable() {
        return rescalable;
    }

    public void setRescalable(boolean rescalable) {
        this.rescalable = rescalable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isRotationable() {
        return rotationable;
    }

    public void setRotationable(boolean rotationable) {
        this.rotationable = rotationable;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * Never returns null. A missing list is replaced by a new empty one and stored, so items added
     * through the returned list stay on the drawing.
     */
    public ArrayList<String> getDrawingIds() {
        if (drawingIds == null)
            drawingIds = new ArrayList<>();
        return drawingIds;
    }

    /**
     * null is accepted here; the next getDrawingIds call then stores a fresh empty list.
     */
    public void setDrawingIds(ArrayList<String> drawingIds) {
        this.drawingIds = drawingIds;
    }

    public boolean isLongClickable() {
        return longClickable;
    }

    public void setLongClickable(boolean longClickable) {
        this.longClickable = longClickable;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public String toString() {
        // Prints only the Drawing fields; inherited STDObject values such as uid and name are left
        // out.
        return "Drawing [centerX=" + centerX + ", centerY=" + centerY + ", angle=" + angle + ", width=" + width + ", height=" + height
                + ", strokeWidth=" + strokeWidth + ", focusable=" + focusable + ", rescalable=" + rescalable + ", clickable=" + clickable
                + ", longClickable=" + longClickable + ", rotationable=" + rotationable + ", selected=" + selected + ", fixed=" + fixed
                + ", color=" + color + ", alpha=" + alpha + ", style=" + style + ", drawingIds=" + drawingIds + ", zoneId=" + zoneId + "]";
    }
}
