package org.quateria.cache.lib;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;

public class KProps implements Serializable {
	private static final long serialVersionUID = 4069639864815999807L;
	public static final Charset CHARSET=Charset.forName("UTF-8");
	
	/**
	 * Message properties
	 */
	private Properties props;
	private int props_size;
	
	/**
	 * KProps constructor with empty properties
	 */
	public KProps() {
		props = new Properties();
		
	}

	/**
	 * KProps with ttl (time to live in second) : needed for messages with costly operations
	 * @param ttl ttl in second
	 */
	public KProps(String ttl) {
		props = new Properties();
		
		// A null or empty ttl is stored as "-1".
		if(ttl==null || ttl.equals("")) ttl="-1";
		this.setProp("ttl", ttl);
	}

	
	/**
	 * @return Encode properties into byte array
	 */
	public byte[] encodeProps() {
        // The buffer is sized from props_size, which setProp keeps equal to the total length in
        // UTF-8 bytes of the "key=value\n" lines.
        ByteBuffer props_buf = ByteBuffer.allocate(props_size);

        for (Map.Entry<Object, Object> o : props.entrySet()) {
        	String tmp=o.getKey().toString() + "=" + o.getValue().toString() + "\n";
            props_buf.put(tmp.getBytes(CHARSET));
        }

        return props_buf.array();
	}

	
	/**
	 * @param props encoded properties
	 * @return properties
	 */
	public Properties decodeProps(byte[] props) {
		this.props.clear();
		this.props_size = 0;
		// Empty input clears the properties and returns null rather than the empty set.
		if (props.length == 0)
			return null;

		// Lines without "=" are skipped. Only the first "=" splits a line, so values may contain
		// "=". setProp counts the size of the lines kept, so a last line without "\n", a skipped
		// line or a repeated key leaves no gap in the encoding.
		String[] xprops = (new String(props,CHARSET)).split("\n");

		for (String xprop : xprops) {
			if(xprop.contains("=")) {
				String[] x = xprop.split("=", 2);
				this.setProp(x[0], "%s", x[1]);
			}
		}

		return this.props;

	}


	/**
	 *  Clear properties in messages
	 */
	public void clear() {
		this.props.clear();
		this.props_size = 0;
	}

	/**
	 * @param key Set message property
	 * @param format property format
	 * @param args property object
	 */
	public void setProp(String key, String format, Object... args) {
		String value = String.format(format, args);
 
		// props_size bookkeeping, in UTF-8 bytes. Adding "ttl" with "-1" adds 3+2+2 = 7 for "ttl=-1\n".
		// Replacing "value1" with "value2" subtracts 6 and adds 6.
		Object o = props.setProperty(key, value);
		if (o != null)
			props_size -= o.toString().getBytes(CHARSET).length;
		else
			props_size += key.getBytes(CHARSET).length + 2;	
		props_size += value.getBytes(CHARSET).length;
		
	}
	
	/**
	 * @param key Remove message property
	 * @param format property format
	 * @param args property object
	 */
	public void removeProp(String key, String format, Object... args) {
		Object o = props.remove(key);
		if (o != null)
			props_size -= (key + "=" + o + "\n").getBytes(CHARSET).length;
	}

	/**
	 * @param key property name
	 * @return value of property, empty if absent
	 */
	public String getProp(String key) {
		// An absent key yields "" rather than null.
		return this.props.getProperty(key, "");
	}

	public Properties getProps() {
		return props;
	}




}
