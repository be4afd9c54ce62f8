/*
 * Holds one site record: the thirteen values passed to STDObject plus an organisation id, a
 * thumbnail URL, a graphics id, a list of zone ids and a location id. Values go in through the
 * full constructor, or through setters after the no-argument constructor. They come out through
 * getters or toString, and nothing checks that the ids exist or agree with each other.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Declared final, so these five fields and their accessors cannot be extended by subclassing.
 */
public final class Site   extends STDObject 
{
    private String organisationId;
    private String thumbnailUrl;
    private String graphicsId;
    /**
     * The zone id list is kept by reference, so the caller's list and this site share every later
     * add or remove.
     */
    private List<String> zonesIds;
    private String locationId;
    
    public Site() {
        super();
    }

    /**
     * The thirteen shared arguments come first, then the five site values in field order. The
     * three adjacent String parameters can be swapped without a compile error.
     */
    public Site(
         String id
       , boolean  isActive
       , Timestamp  created
       , String createdBy
       , Timestamp updated
       , String updatedBy
       , String  name
       , String noVersion
       , String  description
       , HashMap<String, String> props
       , String type
       , String status
       , String  contract

       , String organisationId
       , String thumbnailUrl
       , String graphicsId
       , List<String> zonesIds
       , String locationId 

    ) 
    {

        super(  id
               ,isActive
               ,created
               ,createdBy
               ,updated 
               ,updatedBy
               ,name
               ,noVersion
               ,description
               ,props
               ,type 
               ,status 
               ,contract
            );

        this.organisationId = organisationId;
        this.thumbnailUrl = thumbnailUrl;
        this.graphicsId = graphicsId;
        this.zonesIds = zonesIds;
        this.locationId = locationId;
    }

    public String getOrganisationId() {
        return this.organisationId;
    }

    public void setOrganisationId(String organisationId) {
        this.organisationId = organisationId;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getGraphicsId() {
        return this.graphicsId;
    }

    public void setGraphicsId(String graphicsId) {
        this.graphicsId = graphicsId;
    }

    public List<String> getZonesIds() {
        return this.zonesIds;
    }

    public void setZonesIds(List<String> zonesIds) {
        this.zonesIds = zonesIds;
    }

    public String getLocationId() {
        return this.locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    @Override
    public String toString() {
        // Prints only the five site fields, not the inherited id or name, so two different sites
        // with equal values here produce identical text.
        return "Site [organisationId=" + organisationId 
            + ", thumbnailUrl=" + thumbnailUrl 
            + ", graphicsId=" + graphicsId 
            + ", zonesIds=" + zonesIds 
            + ", locationId=" + locationId 
            + "]";
    }

}
