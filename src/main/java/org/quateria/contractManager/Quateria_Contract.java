/*
 * Holds one row of the mfg_contract table as public fields with getters and setters, and renders
 * it as XML. The string constants give each column's javaName, and the _SIZE constants give the
 * VARCHAR lengths that toXml also declares. valuesToXml writes each column with its value only.
 * toXml adds each column's type, size, required and key flags, then an index and two unique
 * constraints. Values go in as their toString text, so a null field appears as value='null'.
 */
package org.quateria.contractManager;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class Quateria_Contract implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized contracts readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = -6142367373564218229L;
	/**
	 * Each name constant equals the javaName used for its column in the XML; PLUGINURL's value is
	 * ContractUrl, matching the ContractUrl field and column.
	 */
	public static final String AD_CLIENT_ID = "AD_Client_ID";
	public static final String AD_ORG_ID = "AD_Org_ID";
	public static final String CREATED = "Created";
	public static final String CREATEDBY = "CreatedBy";
	public static final String DESCRIPTION = "Description";
	public static final String ID = "Id";
	public static final String INSTRUCTIONFILE = "InstructionFile";
	public static final String ISACTIVE = "IsActive";
	public static final String ISSUETRACKINGURL = "IssueTrackingUrl";
	public static final String LOGOURL = "LogoUrl";
	public static final String NAME = "Name";
	public static final String NO_VERSION = "No_Version";
	public static final String PLUGINURL = "ContractUrl";
	public static final String PROPERTIESURL = "PropertiesUrl";
	public static final String STATE = "State";
	public static final String UPDATED = "Updated";
	public static final String UPDATEDBY = "UpdatedBy";

	/**
	 * Each size equals the size attribute of the same VARCHAR column in toXml, for example
	 * DESCRIPTION_SIZE 2000 and NO_VERSION_SIZE 32; nothing in this class compares field lengths
	 * with them.
	 */
	public static final int DESCRIPTION_SIZE = 2000;
	public static final int INSTRUCTIONFILE_SIZE = 200;
	public static final int ISACTIVE_SIZE = 1;
	public static final int ISSUETRACKINGURL_SIZE = 200;
	public static final int LOGOURL_SIZE = 200;
	public static final int NAME_SIZE = 200;
	public static final int NO_VERSION_SIZE = 32;
	public static final int PLUGINURL_SIZE = 200;
	public static final int PROPERTIESURL_SIZE = 200;
	public static final int STATE_SIZE = 32;
	/**
	 * Numeric columns are BigDecimal and time columns Timestamp, which toXml declares as NUMERIC
	 * size 10 and TIMESTAMP size 8.
	 */
	public BigDecimal AD_Client_ID;
	public BigDecimal AD_Org_ID;
	public Timestamp Created;
	public BigDecimal CreatedBy;
	public String Description;
	public BigDecimal Id;
	public String InstructionFile;
	/**
	 * A one-character string, matching ISACTIVE_SIZE 1.
	 */
	public String IsActive;
	public String IssueTrackingUrl;
	public String LogoUrl;
	public String Name;
	public String No_Version;
	public String ContractUrl;
	public String PropertiesUrl;
	public String State;
	public Timestamp Updated;
	public BigDecimal UpdatedBy;

	/**
	 * Builds the same table element as toXml but with only name, javaName and value per column,
	 * and with no index or unique elements; a Timestamp prints in its yyyy-mm-dd
	 * hh:mm:ss.fffffffff form.
	 */
	public String valuesToXml() {
		String result = "";
		// Table
		result += "<table name='mfg_contract' javaName=\"Quateria_Contract\">";
		result += "<column name='ad_client_id' javaName=\"AD_Client_ID\" value='"+AD_Client_ID+"'/>";
		result += "<column name='ad_org_id' javaName=\"AD_Org_ID\" value='"+AD_Org_ID+"'/>";
		result += "<column name='created' javaName=\"Created\" value='"+Created+"'/>";
		result += "<column name='createdby' javaName=\"CreatedBy\" value='"+CreatedBy+"'/>";
		result += "<column name='description' javaName=\"Description\" value='"+Description+"'/>";
		result += "<column name='id' javaName=\"Id\" value='"+Id+"'/>";
		result += "<column name='instructionfile' javaName=\"InstructionFile\" value='"+InstructionFile+"'/>";
		result += "<column name='isactive' javaName=\"IsActive\" value='"+IsActive+"'/>";
		result += "<column name='issuetrackingurl' javaName=\"IssueTrackingUrl\" value='"+IssueTrackingUrl+"'/>";
		result += "<column name='logourl' javaName=\"LogoUrl\" value='"+LogoUrl+"'/>";
		result += "<column name='name' javaName=\"Name\" value='"+Name+"'/>";
		result += "<column name='no_version' javaName=\"No_Version\" value='"+No_Version+"'/>";
		result += "<column name='contracturl' javaName=\"ContractUrl\" value='"+ContractUrl+"'/>";
		result += "<column name='propertiesurl' javaName=\"PropertiesUrl\" value='"+PropertiesUrl+"'/>";
		result += "<column name='state' javaName=\"State\" value='"+State+"'/>";
		result += "<column name='updated' javaName=\"Updated\" value='"+Updated+"'/>";
		result += "<column name='updatedby' javaName=\"UpdatedBy\" value='"+UpdatedBy+"'/>";
		result += "</table>";
		return result;
	}

	/**
	 * Describes the table schema together with the current values: every column carries
	 * primaryKey, required, type, size and autoIncrement, which is false throughout, followed by
	 * the index and unique elements.
	 */
	public String toXml() {
		String result = "";
		// Table
		result += "<table name='mfg_contract' javaName=\"Quateria_Contract\">";
		result += "<column name='ad_client_id' javaName=\"AD_Client_ID\" primaryKey='false' required='true' type='NUMERIC' size='10' autoIncrement='false' value='"+AD_Client_ID+"'/>";
		result += "<column name='ad_org_id' javaName=\"AD_Org_ID\" primaryKey='false' required='true' type='NUMERIC' size='10' autoIncrement='false' value='"+AD_Org_ID+"'/>";
		result += "<column name='created' javaName=\"Created\" primaryKey='false' required='true' type='TIMESTAMP' size='8' autoIncrement='false' value='"+Created+"'/>";
		result += "<column name='createdby' javaName=\"CreatedBy\" primaryKey='false' required='true' type='NUMERIC' size='10' autoIncrement='false' value='"+CreatedBy+"'/>";
		result += "<column name='description' javaName=\"Description\" primaryKey='false' required='true' type='VARCHAR' size='2000' autoIncrement='false' value='"+Description+"'/>";
		// id is the only column with primaryKey='true'.
		result += "<column name='id' javaName=\"Id\" primaryKey='true' required='true' type='NUMERIC' size='10' autoIncrement='false' value='"+Id+"'/>";
		// required='false' marks the four optional columns: instructionfile, issuetrackingurl,
		// logourl and propertiesurl.
		result += "<column name='instructionfile' javaName=\"InstructionFile\" primaryKey='false' required='false' type='VARCHAR' size='200' autoIncrement='false' value='"+InstructionFile+"'/>";
		result += "<column name='isactive' javaName=\"IsActive\" primaryKey='false' required='true' type='VARCHAR' size='1' autoIncrement='false' value='"+IsActive+"'/>";
		result += "<column name='issuetrackingurl' javaName=\"IssueTrackingUrl\" primaryKey='false' required='false' type='VARCHAR' size='200' autoIncrement='false' value='"+IssueTrackingUrl+"'/>";
		result += "<column name='logourl' javaName=\"LogoUrl\" primaryKey='false' required='false' type='VARCHAR' size='200' autoIncrement='false' value='"+LogoUrl+"'/>";
		result += "<column name='name' javaName=\"Name\" primaryKey='false' required='true' type='VARCHAR' size='200' autoIncrement='false' value='"+Name+"'/>";
		result += "<column name='no_version' javaName=\"No_Version\" primaryKey='false' required='true' type='VARCHAR' size='32' autoIncrement='false' value='"+No_Version+"'/>";
		result += "<column name='contracturl' javaName=\"ContractUrl\" primaryKey='false' required='true' type='VARCHAR' size='200' autoIncrement='false' value='"+ContractUrl+"'/>";
		result += "<column name='propertiesurl' javaName=\"PropertiesUrl\" primaryKey='false' required='false' type='VARCHAR' size='200' autoIncrement='false' value='"+PropertiesUrl+"'/>";
		result += "<column name='state' javaName=\"State\" primaryKey='false' required='true' type='VARCHAR' size='32' autoIncrement='false' value='"+State+"'/>";
		result += "<column name='updated' javaName=\"Updated\" primaryKey='false' required='true' type='TIMESTAMP' size='8' autoIncrement='false' value='"+Updated+"'/>";
		result += "<column name='updatedby' javaName=\"UpdatedBy\" primaryKey='false' required='true' type='NUMERIC' size='10' autoIncrement='false' value='"+UpdatedBy+"'/>";
		// Indexes
		result += "<index name='mfg_contractndx1'>";
		result += "<index-column name='id'/>";
		result += "</index>";
		// Uniques
		result += "<unique name='mfg_contract_pkey'>";
		result += "<unique-column name='id'/>";
		result += "</unique>";
		result += "<unique name='mfg_contract_name_key'>";
		result += "<unique-column name='name'/>";
		result += "</unique>";
		// Table
		result += "</table>";
		return result;
	}

	/**
	 * The accessors hand out and store the same object references, so changing a returned
	 * Timestamp changes the contract's own value.
	 */
	public BigDecimal getAD_Client_ID() {
		return AD_Client_ID;
	}
	public void setAD_Client_ID(BigDecimal AD_Client_ID) {
		this.AD_Client_ID=AD_Client_ID;
	}
	public BigDecimal getAD_Org_ID() {
		return AD_Org_ID;
	}
	public void setAD_Org_ID(BigDecimal AD_Org_ID) {
		this.AD_Org_ID=AD_Org_ID;
	}
	public Timestamp getCreated() {
		return Created;
	}
	public void setCreated(Timestamp Created) {
		this.Created=Created;
	}
	public BigDecimal getCreatedBy() {
		return CreatedBy;
	}
	public void setCreatedBy(BigDecimal CreatedBy) {
		this.CreatedBy=CreatedBy;
	}
	public String getDescription() {
		return Description;
	}
	public void setDescription(String Description) {
		this.Description=Description;
	}
	public BigDecimal getId() {
		return Id;
	}
	public void setId(BigDecimal Id) {
		this.Id=Id;
	}
	public String getInstructionFile() {
		return InstructionFile;
	}
	public void setInstructionFile(String InstructionFile) {
		this.InstructionFile=InstructionFile;
	}
	public String getIsActive() {
		return IsActive;
	}
	public void setIsActive(String IsActive) {
		this.IsActive=IsActive;
	}
	public String getIssueTrackingUrl() {
		return IssueTrackingUrl;
	}
	public void setIssueTrackingUrl(String IssueTrackingUrl) {
		this.IssueTrackingUrl=IssueTrackingUrl;
	}
	public String getLogoUrl() {
		return LogoUrl;
	}
	public void setLogoUrl(String LogoUrl) {
		this.LogoUrl=LogoUrl;
	}
	public String getName() {
		return Name;
	}
	public void setName(String Name) {
		this.Name=Name;
	}
	public String getNo_Version() {
		return No_Version;
	}
	public void setNo_Version(String No_Version) {
		this.No_Version=No_Version;
	}
	public String getContractUrl() {
		return ContractUrl;
	}
	public void setContractUrl(String ContractUrl) {
		this.ContractUrl=ContractUrl;
	}
	public String getPropertiesUrl() {
		return PropertiesUrl;
	}
	public void setPropertiesUrl(String PropertiesUrl) {
		this.PropertiesUrl=PropertiesUrl;
	}
	public String getState() {
		return State;
	}
	public void setState(String State) {
		this.State=State;
	}
	public Timestamp getUpdated() {
		return Updated;
	}
	public void setUpdated(Timestamp Updated) {
		this.Updated=Updated;
	}
	public BigDecimal getUpdatedBy() {
		return UpdatedBy;
	}
	public void setUpdatedBy(BigDecimal UpdatedBy) {
		this.UpdatedBy=UpdatedBy;
	}
}
