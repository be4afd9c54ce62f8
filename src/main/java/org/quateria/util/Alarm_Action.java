/*
 * Holds one alarm's fields (level, type, plage number, target services, product id, description)
 * and renders them either as a pipe-separated record or as an XML fragment. The two-argument
 * constructor sets only DATA_PATH and family, which write(String...) needs to build its target
 * folder. That method stores its arguments in the fields and then calls write(File), which
 * serializes the fields rather than any arguments. The seven-argument constructor fills the fields
 * and builds alarm_Xml at once. toXml(String) reads back the same six-field record order that
 * toString and write(File) produce.
 */
package org.quateria.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;

public class Alarm_Action {

	public String alarm_Family;
	public String DATA_PATH;
	public String Alarm_Level;
	/**
	 * Set only by setAlarm_Level; the constructors and write(String...) leave it at its default of
	 * 0.
	 */
	public int intAlarm_Level;
	public String alarm_Type;
	public int no_Plage;
	public String To_Services;
	public String alarm_Xml;
	public BigDecimal Product_Id;
	
	public String description;
	/**
	 * Kept as a field so the catch block in write(File) can still close the writer.
	 */
	BufferedWriter alarmWriter;
	private File alertDir;
	private File alarmFile;
	
	public Alarm_Action(String dataPath, String family) {
		DATA_PATH = dataPath;
		alarm_Family = family;

	}
	
	public Alarm_Action(		
			String family,
			String Alarm_Level, 
			String alarm_Type, 
			int no_Plage, 
			String To_Services, 
			BigDecimal Product_Id, 
			String description
			) {

		alarm_Family = family;
		
		this.Alarm_Level = Alarm_Level;
		this.alarm_Type = alarm_Type;
		this.no_Plage = no_Plage;
		this.To_Services = To_Services;
		this.Product_Id = Product_Id;
		this.description = description;
		// Integer.parseInt throws NumberFormatException when Alarm_Level is not a decimal integer,
		// so construction fails; the AlarmDate in alarm_Xml is the construction time.
		alarm_Xml = toXml(Integer.parseInt(Alarm_Level), alarm_Type,no_Plage,To_Services,Product_Id,description);
	}
	
	//attributed setters
	public void setAlarm_Level(String params) {
		this.Alarm_Level = params;
		// The string field is assigned before parsing, so bad input updates Alarm_Level, keeps the
		// old int value and propagates NumberFormatException.
		intAlarm_Level = Integer.parseInt(params);
	}
	public void setAlarm_Type(String params) {
		this.alarm_Type = params;
	}
	public void setNo_Plage(int params) {
		this.no_Plage = params;
	}
	public void setTo_Services(String params) {
		this.To_Services = params;
	}
	public void setProduct_Id(BigDecimal params) {
		this.Product_Id = params;
	}
	public void setDescription(String params) {
		this.description = params;
	}
	
	//attributed getters
	public String getAlarm_Level() {
		return Alarm_Level;
	}
	
	public int getIntAlarm_Level() {
		return intAlarm_Level;
	}
	
	public String getAlarm_Type() {
		return alarm_Type;
	}
	
	public int getNo_Plage() {
		return no_Plage;
	}
	
	public String getTo_Services() {
		return To_Services;
	}
	
	public BigDecimal getProduct_Id() {
		return Product_Id;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * toString method: creates a String representation of the object
	 * @return the String representation
	 */
	@Override
	public String toString() {
		
		// Field order is level|type|plage|services|product|description, for example
		// "30|STD|1|DISPLAY,MAIL|0|disk full".
		return(Alarm_Level+"|"
				+alarm_Type+"|"
				+no_Plage+"|"
				+To_Services+"|"
				+Product_Id+"|"
				+description);
	}
	
	public boolean write(String Alarm_Level, 
			String alarm_Type, 
			int no_Plage, 
			String To_Services, 
			String Product_Id, 
			String description
			) {
		
		// The target is DATA_PATH/alarm_Family/alerts; if mkdirs fails, createTempFile throws and
		// the method returns false.
		alertDir = new File(new File(DATA_PATH,alarm_Family), "alerts");
		if (!alertDir.exists())
			alertDir.mkdirs();
		try {
			// Each call creates a new empty file whose name starts with the prefix and ends with
			// the suffix, so successive alarms never overwrite each other.
			alarmFile = File.createTempFile("mage",	"alert", alertDir);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		this.Alarm_Level = Alarm_Level;
		this.alarm_Type = alarm_Type;
		this.no_Plage = no_Plage;
		this.To_Services = To_Services;
		// An unparsable Product_Id throws NumberFormatException out of this method instead of
		// returning false.
		this.Product_Id = new BigDecimal(Product_Id);
		this.description = description;
		
		return write(alarmFile);
		
	}
	/**
	 * Writes the alert to a file
	 * 
	 * @param alarmFile
	 *            the File in which to write the alert.
	 * @return <code>true</code> if write succeeded, <code>false</code> if not
	 */
	public boolean write(File alarmFile) {
		// A null file counts as success: nothing is written and true is returned.
		if (alarmFile != null) {
			try {
				// The writer opens without append, so the file holds exactly one record with no
				// trailing newline.
				alarmWriter = new BufferedWriter(new FileWriter(alarmFile));
				alarmWriter.write(Alarm_Level+"|"
						+alarm_Type+"|"
						+no_Plage+"|"
						+To_Services+"|"
						+Product_Id+"|"
						+description);

				alarmWriter.flush();
				alarmWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (alarmWriter != null) alarmWriter.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return false;
			}
		}
		return true;
	}
	
	public String toXml(String AlarmStr)
	{
		// The limit of -1 keeps trailing empty fields: "30|STD|1|DISPLAY,MAIL|0|" still gives six
		// elements, the last being "". Fewer than six fields throws
		// ArrayIndexOutOfBoundsException.
		String[] alarm_Fields = AlarmStr.split("\\|", -1);
		String xml = "";
		
		xml = xml.concat("<Error>");
		xml = xml.concat("<AlarmLevel>"+alarm_Fields[0]+"</AlarmLevel>");
		xml = xml.concat("<AlarmType>"+alarm_Fields[1]+"</AlarmType>");
		xml = xml.concat("<NoPlage>"+alarm_Fields[2]+"</NoPlage>");
		// The date is taken when the XML is built, not read from the record.
		xml = xml.concat("<AlarmDate>"+Calendar.getInstance().getTime().toString()+"</AlarmDate>");
		xml = xml.concat("<To_Services>"+alarm_Fields[3]+"</To_Services>");
		xml = xml.concat("<Product_Id>"+alarm_Fields[4]+"</Product_Id>");	
		xml = xml.concat("<free1>free1</free1>");	
		xml = xml.concat("<free2>free2</free2>");	
		xml = xml.concat("<AlarmStr>"+alarm_Fields[5]+"</AlarmStr>");	
		xml = xml.concat("</Error>");		
		
		return xml;
		
	}
	/**
	 * Produces the same elements in the same order as toXml(String), taking the values directly
	 * instead of parsing a record.
	 */
	public String toXml(
			int Alarm_Level, 
			String alarm_Type, 
			int no_Plage, 
			String To_Services, 
			BigDecimal Product_Id, 
			String description)
	{
		String xml = "";
		
		xml = xml.concat("<Error>");
		xml = xml.concat("<AlarmLevel>"+Alarm_Level+"</AlarmLevel>");
		xml = xml.concat("<AlarmType>"+alarm_Type+"</AlarmType>");
		xml = xml.concat("<NoPlage>"+no_Plage+"</NoPlage>");
		xml = xml.concat("<AlarmDate>"+Calendar.getInstance().getTime().toString()+"</AlarmDate>");
		xml = xml.concat("<To_Services>"+To_Services+"</To_Services>");
		xml = xml.concat("<Product_Id>"+Product_Id+"</Product_Id>");	
		xml = xml.concat("<free1>free1</free1>");	
		xml = xml.concat("<free2>free2</free2>");	
		xml = xml.concat("<AlarmStr>"+description+"</AlarmStr>");	
		xml = xml.concat("</Error>");		
		
		return xml;
		
	}

}
