/*
 * Holds one subscriber record: the thirteen values passed to STDObject plus four string lists
 * named for table ids, zone ids, thing ids and filters. The lists arrive through the full
 * constructor, or through setters after the no-argument constructor. They are returned through
 * getters or toString, and nothing here filters or checks them.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Declared final, so no subclass can change how these four lists are stored or printed.
 */
public final class Subscribers extends STDObject 
{

    /**
     * All four lists are stored by reference, not copied. Under the no-argument constructor each
     * one stays null, so code reading through the getters must allow for null.
     */
    private List<String> tablesId; 
    private List<String> zonesId;
    private List<String> thingsId;
    private List<String> filters;

    public Subscribers() {
        super();
    }

    /**
     * The four trailing List<String> parameters share one type, so passing zone ids where table
     * ids belong compiles and is stored without complaint.
     */
    public Subscribers(    String id
                         , boolean isActive
                         , Timestamp created
                         , String createdBy
                         , Timestamp updated
                         , String updatedBy
                         , String name
                         , String noVersion 
                         , String description
                         , HashMap<String, String> props
                         , String type
                         , String status
                         , String contract
                         , List<String> tablesId 
                         , List<String> zonesId
                         , List<String> thingsId
                         , List<String> filters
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
              , contract);

        this.tablesId = tablesId;
        this.zonesId = zonesId;
        this.thingsId = thingsId;
        this.filters = filters;
    }

    public List<String> getTablesId() {
        return this.tablesId;
    }
    public void setTablesId(List<String> tablesId) {
        this.tablesId = tablesId;
    }

    public List<String> getZonesId() {
        return this.zonesId;
    }
    public void setZonesId(List<String> zonesId) {
        this.zonesId = zonesId;
    }

    public List<String> getThingsId() {
        return this.thingsId;
    }
    public void setThingsId(List<String> thingsId) {
        this.thingsId = thingsId;
    }

    public List<String> getFilters() {
        return this.filters;
    }
    public void setFilters(List<String> filters) {
        this.filters = filters;
    }

    @Override
    public String toString() {
        // Shows only the four lists, not the inherited fields. With the standard collection
        // format, an empty list prints as [] while an unset one prints as null, which tells the
        // two cases apart.
        return "Subscribers ["
               + "tablesId=" + tablesId 
               + ", zonesId=" + zonesId
                + ", thingsId=" + thingsId 
                + ", filters=" + filters 
               + "]" 
               ;
    }

}
