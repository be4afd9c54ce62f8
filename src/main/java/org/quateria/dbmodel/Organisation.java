/*
 * Holds one organisation record: the thirteen values every constructor passes up to STDObject,
 * plus a thumbnail URL, an end date, a location id and lists of site ids, person ids, addresses,
 * emails, phones, web URLs and languages. Data comes in through the full constructor, or through
 * the no-argument constructor followed by setters. It goes out through the getters or toString. No
 * method validates, copies or cross-links these values, so any check that the ids match real
 * records has to happen outside this class.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Declared final, so no subclass can override these accessors or toString; adding fields means
 * changing this class itself.
 */
public final class Organisation extends STDObject {


    private String thumbnailUrl;

    /**
     * Each list field holds the very List object passed in, not a copy. A caller that later adds
     * to its own list also changes this organisation, and the getters hand out that same list for
     * in-place edits.
     */
    private List<String> siteIds;
    private List<String> personIds;

    /**
     * The end date is kept as a plain String, unlike the Timestamp created and updated arguments,
     * so nothing here parses it or checks its format; an empty or malformed date is stored exactly
     * as given.
     */
    private String endDate;

    private String locationId;
    private List<String> organisationAddress;
    private List<String> organisationEmails;
    /**
     * The underscore also appears in the getter and setter names, so bean-style introspection sees
     * a property called organisation_Phones, not organisationPhones.
     */
    private List<String> organisation_Phones;
    private List<String> organisationWebUrl;
    private List<String> organisationLanguages;

    /**
     * Leaves every field declared here null until a setter runs; toString then prints the word
     * null for each unset field rather than failing.
     */
    public Organisation() {
        super();
    }

    /**
     * Argument order matters: the first thirteen go to STDObject in the same order, and the ten
     * organisation values follow in field order. Several adjacent parameters share the type String
     * or List<String>, so swapped arguments compile without any error.
     */
    public Organisation(     String id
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
                           , String contract

                           , String thumbnailUrl
                           , List<String> siteIds
                           , List<String> personIds
                           , String endDate

                           , String locationId 
                           , List<String> organisationAddress
                           , List<String> organisationEmails
                           , List<String> organisation_Phones
                           , List<String> organisationWebUrl
                           , List<String> organisationLanguages
                            )
    {
        // Java requires the super call to come first, so the inherited values are set before any
        // field of this class is assigned.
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
              , contract
            );

        this.thumbnailUrl = thumbnailUrl;
        this.siteIds = siteIds;
        this.personIds = personIds;
        this.endDate = endDate;
        
        this.locationId = locationId;
        this.organisationAddress = organisationAddress;
        this.organisationEmails = organisationEmails;
        this.organisation_Phones = organisation_Phones;
        this.organisationWebUrl = organisationWebUrl;
        this.organisationLanguages = organisationLanguages;

    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public List<String> getSiteIds() {
        return this.siteIds;
    }

    public void setSiteIds(List<String> siteIds) {
        this.siteIds = siteIds;
    }

    public List<String> getPersonIds() {
        return this.personIds;
    }

    public void setPersonIds(List<String> personIds) {
        this.personIds = personIds;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getLocationId() {
        return this.locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public List<String> getOrganisationAddress() {
        return this.organisationAddress;
    }

    public void setOrganisationAddress(List<String> organisationAddress) {
        this.organisationAddress = organisationAddress;
    }

    public List<String> getOrganisationEmails() {
        return this.organisationEmails;
    }

    public void setOrganisationEmails(List<String> organisationEmails) {
        this.organisationEmails = organisationEmails;
    }

    public List<String> getOrganisation_Phones() {
        return this.organisation_Phones;
    }

    public void setOrganisation_Phones(List<String> organisation_Phones) {
        this.organisation_Phones = organisation_Phones;
    }

    public List<String> getOrganisationWebUrl() {
        return this.organisationWebUrl;
    }

    public void setOrganisationWebUrl(List<String> organisationWebUrl) {
        this.organisationWebUrl = organisationWebUrl;
    }

    public List<String> getOrganisationLanguages() {
        return this.organisationLanguages;
    }

    public void setOrganisationLanguages(List<String> organisationLanguages) {
        this.organisationLanguages = organisationLanguages;
    }

    @Override
    public String toString() {
        // Lists only the ten fields declared in this class and does not call super.toString, so
        // the id, name and other inherited values never appear. For example, siteIds holding s1
        // and s2 prints as siteIds=[s1, s2] when the list uses the standard collection format.
        return "Organisation ["
               + "thumbnailUrl=" + thumbnailUrl 
               + ", siteIds=" + siteIds 
               + ", personIds=" + personIds
               + ", endDate=" + endDate 
               + ", locationId=" + locationId 
               + ", organisationAddress=" + organisationAddress
               + ", organisationEmails=" + organisationEmails  
               + ", organisation_Phones=" + organisation_Phones 
               + ", organisationWebUrl=" + organisationWebUrl 
               + ", organisationLanguages=" + organisationLanguages  
               + "]"
               ;
    }

}
