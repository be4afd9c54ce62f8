/*
 * Holds a location record for a thing: a provider, an address id, a speed, bearing, accuracy,
 * distance and initial bearing, and two latitude and longitude pairs, on top of the shared
 * STDObject fields. Nothing is computed here. The values are stored and returned as given, so any
 * distance or bearing must be worked out by the caller. The no-argument constructor zeroes the
 * numbers and leaves the strings null, and the full constructor passes its first thirteen
 * arguments to STDObject.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

/**
* localized an object in real time for thing
* */
public final class Location extends STDObject
{
    /**
     * The source of the location, as a free string; null after the no-argument constructor.
     */
    private String provider;

    /**
     * The id of an address record, held as a string reference and not resolved here.
     */
    private String addressId;

    /**
     * Speed is held as a String, not a number, so code doing arithmetic on it must parse it first
     * and handle null.
     */
    private String speed;

    //The angle of orientation of the location
    private float bearing;

    //The accuracy of the location
    private float accuracy;

    //Travelled Distance  
    private float distance;

    //First bearing location.
    private float initialBearing;

    /**
     * mLat1 and mLon1 form the first coordinate pair and mLat2 and mLon2 the second; no range
     * check is done, so any double, NaN included, is accepted.
     */
    private double mLat1;
    
    private double mLon1;
    
    private double mLat2;
    
    private double mLon2;
    
    /**
     * The zero assignments match the defaults Java already gives numeric fields, so a default
     * object has all numbers at 0 and provider, addressId and speed null.
     */
    public Location()
    {
        this.bearing = 0;
        this.accuracy = 0;
        this.distance = 0;
        this.initialBearing = 0;
        this.mLat1 = 0;
        this.mLon1 = 0;
        this.mLat2 = 0;
        this.mLon2 = 0;
    }

    public Location(String uid,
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
                    String provider,
                    String addressId,
                    String speed,
                    float bearing,
                    float accuracy,
                    float distance,
                    float initialBearing,
                    double mLat1, double mLon1,
                    double mLat2, double mLon2) {
        // The first thirteen arguments go to STDObject, and the remaining eleven are copied into
        // the fields below in the same order.
        super(uid, isActive, created, createdBy, updated, updatedBy, name, noVersion, description, properties, type, status, memo);
        this.provider = provider;
        this.addressId = addressId;
        this.speed = speed;
        // Bearing, accuracy and distance are stored as passed; nothing here keeps bearing within 0
        // to 360 or keeps accuracy non-negative.
        this.bearing = bearing;
        this.accuracy = accuracy;
        this.distance = distance;
        this.initialBearing = initialBearing;
        this.mLat1 = mLat1;
        this.mLon1 = mLon1;
        this.mLat2 = mLat2;
        this.mLon2 = mLon2;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getAddressId() {
        return addressId;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getInitialBearing() {
        return initialBearing;
    }

    public void setInitialBearing(float initialBearing) {
        this.initialBearing = initialBearing;
    }

    /**
     * Accessor names keep the field's m prefix, so getmLat1 and setmLat1 map to a property named
     * mLat1.
     */
    public double getmLat1() {
        return mLat1;
    }

    public void setmLat1(double mLat1) {
        this.mLat1 = mLat1;
    }

    public double getmLon1() {
        return mLon1;
    }

    public void setmLon1(double mLon1) {
        this.mLon1 = mLon1;
    }

    public double getmLat2() {
        return mLat2;
    }

    public void setmLat2(double mLat2) {
        this.mLat2 = mLat2;
    }

    public double getmLon2() {
        return mLon2;
    }

    public void setmLon2(double mLon2) {
        this.mLon2 = mLon2;
    }

    @Override
    public String toString() {
        // Prints all eleven fields declared here; inherited STDObject fields are not included.
        return "Location [provider=" + provider + ", addressId=" + addressId + ", speed=" + speed + ", bearing=" + bearing + ", accuracy="
                + accuracy + ", distance=" + distance + ", initialBearing=" + initialBearing + ", mLat1=" + mLat1 + ", mLon1=" + mLon1
                + ", mLat2=" + mLat2 + ", mLon2=" + mLon2 + "]";
    }
}
