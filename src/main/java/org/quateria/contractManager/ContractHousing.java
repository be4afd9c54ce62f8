/*
 * Holds one contract's compiled script together with a map of property defaults, parsed from a
 * line-based properties resource and exposed as the global scope of a script context. The
 * four-argument constructor reads the properties only when a properties URL is given. Without one,
 * getContext and getBindings stay null, which ContractManager treats as an invalid contract. The
 * script and the contract object are set afterwards through setScript and setQuateria_Contract.
 * Because SimpleBindings stores its values in the map it is given, put after loading changes what
 * scripts see.
 */
package org.quateria.contractManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

/*
 * A ContractHousing-instance holds a contract's compiled script together with the bindings and context loaded from
 * its properties location (either a local file or a http accessible file).
 */
public class ContractHousing 
{				
	private Quateria_Contract quateriaContract;
	
	/** The compiled version of the Contract from <code>source</code> for use in the selected script engine */
	CompiledScript script;  
	private URL ContractUrl;
	private URL PropertiesUrl;
	private final String name; 
	SimpleBindings bindings;
	/**
	 * Keyed by property name. Values are String, Double, Boolean or null as parsed below; HashMap
	 * is used because it accepts null values.
	 */
	Map <String, Object> defaults = new HashMap <String, Object> ();
	private SimpleScriptContext context;
	
	public Object get(String key) {
		return defaults.get(key);
	}
	
	public void put(String key, Object value) {
		defaults.put(key, value);
	}
	
	public ContractHousing() {
		name = null;
		script = null;  
		ContractUrl = null;
		PropertiesUrl = null;
		bindings = null;
	}
	
	public ContractHousing (String name, URL ContractUrl, URL PropertiesUrl) throws IOException {
		this.ContractUrl = ContractUrl;
		this.PropertiesUrl = PropertiesUrl;
		this.name = name;
		
		// Parsing happens here, so a malformed properties file makes the constructor throw and no
		// housing is created.
		if (PropertiesUrl != null) loadContractProperties();
		
	}
	
	public ScriptContext getContext() {
		return context;
	}

	public URL getContractUrl() {
		return ContractUrl;
	}
	
	public void setSource(URL ContractUrl) {
		this.ContractUrl = ContractUrl;
	}
	
	public Quateria_Contract getQuateria_Contract() {
		return quateriaContract;
	}
	
	public void setQuateria_Contract(Quateria_Contract quateriaContract) {
		this.quateriaContract = quateriaContract;
	}
	
	public void setScript (CompiledScript script) {
		this.script = script;
	}
	
	CompiledScript getScript() {
		return script;
	}
	
	public SimpleBindings getBindings() {
		return bindings;
	}
	
	@Override
	public String toString() {			
		return "\n source = " + getContractUrl().toString() + "\n script = " + script;
	}
	
	public String getName() {
		return name;
	}
		
    /**
     * Each non-blank line not starting with '#' is "name: value", split at the first colon, so the
     * value may itself contain colons. For example, "label: \"a:b\"" gives the string a:b.
     */
    private void loadContractProperties() throws IOException {
            try (BufferedReader in = new BufferedReader (new InputStreamReader (PropertiesUrl.openStream()))) {

            for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.length() == 0 || line.charAt(0) == '#') {
                      continue;
                    }

                    int pos = line.indexOf(":");
                    if (pos == -1) {
                            // A line without a colon aborts the load, leaving context and bindings
                            // null; entries parsed before it stay in defaults. The reader is
                            // closed by the try-with-resources block.
                            throw new IllegalArgumentException("syntax: " + line);
                    }
                    
                    String name = line.substring(0, pos).trim(); 
                    String value = line.substring(pos+1).trim();

                    char firstchar;
                    int len;
                    char lastchar;
                    // An empty value after the colon is kept as an empty string.
                    if (value.length() == 0) {
                            defaults.put(name, value);
                            continue;
                    }
                    firstchar = value.charAt(0);
                    len = value.length();
                    lastchar = value.charAt(len-1);
        // If quotes, trim them
                    if (firstchar == '"' && lastchar == '"') {
                            defaults.put(name, value.substring(1, len - 1));
                    } else if (Character.isDigit(firstchar)) {
                            try {
                                    double d = Double.parseDouble(value);
                                    defaults.put(name, d);
                            } catch (NumberFormatException e) {		     
                            defaults.put(name, value);	  // if not a number, put it in as a string 
                            }
                    } else if (value.equals("true")) {
                                    defaults.put(name, Boolean.TRUE);		      	               
                    } else if (value.equals("false")) {
                                    defaults.put(name, Boolean.FALSE);		    		    
                    } else if (value.equals("null")) {
                                    defaults.put(name, null);
                    } else if (firstchar == '{' && lastchar == '}') {
                                    String script = value.substring(1,len - 1);
                                    defaults.put(name, script);		    	          	    
                    } else {
                                    defaults.put(name, value);	   
                    }

             }        
            }
             // Built only after every line is read, and placed in GLOBAL_SCOPE so a script
             // evaluated with this context sees the properties as globals.
             bindings = new SimpleBindings(defaults);
             context = new SimpleScriptContext();
             context.setBindings(bindings, ScriptContext.GLOBAL_SCOPE);
     }
}
