/*
 * Stateless helpers: listing directory entries by substring filters, loading Properties with
 * trimmed values, converting between token lists and tab-joined strings, and resolving a file name
 * against a base path or file URL. Also a check that compares a stored value with ifconfig output
 * for a named device, and a lenient boolean parser. Apart from the two loadProperties overloads,
 * and callAuthTool with its two platform helpers, the methods do not call each other.
 */
package org.quateria.contractManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class QuateriaUtils {
	final static String BROWSER = "org.quateria.common";


	public String[] getFiles(File directory, final String includes,final String excludes) {
		FilenameFilter fileNameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The comma lists are split again for every entry. A name passes only if it
				// contains every include substring and no exclude substring, so includes
				// "data,.txt" accepts "data1.txt" but not "data1.csv". An empty element matches
				// any name, so excludes of "" rejects everything.
				String[] include = null;
				if (includes != null)
					include=includes.split(",");
				String[] exclude = null;
				if (excludes != null)
					exclude=excludes.split(",");
				if (include != null) {
					for (int i=0; i<include.length; i++){
					if (!name.contains(include[i]))
						return false;
					}
				}
				if (exclude != null) {
					for (int i=0; i<exclude.length; i++){
						if (name.contains(exclude[i]))
							return false;
					}
				}
				return true;
			}
		};
		// File.list returns null when directory is not a directory or cannot be read.
		return directory.list(fileNameFilter);
	}

	/**
	 * Load a Properties object from a File
	 * 
	 * @param file
	 *            input File
	 * @return Properties object or null if File does not exist
	 * @throws IOException
	 *             if Properties can not be read
	 */
	public static Properties loadProperties(File file) throws IOException {
		if (file.exists()) {
			// The stream opened here is closed by the InputStream overload.
			return loadProperties(new FileInputStream(file));
		} else {
			return null;
		}
	}

	/**
	 * Load a Properties object from an InputStream
	 * 
	 * @param is
	 *            input InputStream
	 * @return Properties object with trimmed values
	 * @throws IOException
	 *             if Properties can not be read
	 */
	public static Properties loadProperties(InputStream is) throws IOException {
		Properties properties = new Properties();
		try {
			properties.load(is);

			// Replacing the values of existing keys while iterating keySet adds or removes no key.
			// A line "port = 80  " ends with the value "80", since load keeps trailing blanks and
			// trim removes them.
			Iterator<Object> i = properties.keySet().iterator();
			while (i.hasNext()) {
				String property = (String) i.next();

				properties.setProperty(property, 
						properties.getProperty(property).trim());
			}
		} catch (IOException ex) {
			throw ex;
		} finally {
			// The stream is closed on success and on failure; an error while closing replaces any
			// exception thrown by load.
			try {
				if (is != null)
					is.close();
			} catch (IOException ex) {
				throw ex;
			}
		}
		return properties;
	}


	/**
	 * Returns a List with the elements of the tokenString delimited with ","
	 * or whitespace, or an empty List if tokenString is null
	 * 
	 * @param tokenString
	 * @return List of element
	 */
	static public List<String> getListFromString(String tokenString) {
		List<String> tokenList = new ArrayList<String>();
		if (tokenString != null) {
			// Runs of commas and whitespace count as one separator, so "a, b\t\tc" gives [a, b, c]
			// with no empty entries.
			StringTokenizer tok = new StringTokenizer(tokenString, ", \t\n\r\f");
			while (tok.hasMoreTokens()) {
				tokenList.add(tok.nextToken());
			}
		}
		return tokenList;
	}

	/**
	 * Creates a string with the elements of the given List separated by tabs
	 * 
	 * @param tokenList
	 *            List containing tokens
	 * @return String containing the elements of the list separated by tabs or
	 *         null if list is empty
	 */
	static public String setListToString(List<String> tokenList) {
		String tokenString = null;
		Iterator<String> i = tokenList.iterator();
		while (i.hasNext()) {
			// Staying null until the first element means an empty list returns null, while
			// ["a","b"] gives "a\tb", which getListFromString splits back as long as no element
			// holds a delimiter.
			if (tokenString == null) {
				tokenString = i.next();
			} else {
				tokenString = tokenString.concat("\t" + i.next());
			}
		}
		return tokenString;
	}

	/**
	 * Returns a File for fileName, or null when fileName resolves to a URL whose protocol is not
	 * file.
	 */
	public static File getFile(String basePath, String fileName) {
		File file = null;
		File absolute = null;		
		URL url;		
		final String fileUrlProtocol = "file";
		try {
			// Follows URL resolution rules: base "file:/opt/app/" with "conf/a.txt" gives
			// "/opt/app/conf/a.txt", but without the trailing slash the last segment is replaced,
			// giving "/opt/conf/a.txt". A basePath that is not a URL falls back to fileName alone
			// as a URL, and then to plain path handling.
			url = new URL(new URL(basePath), fileName);
		} catch (MalformedURLException ex) {
			try {
				url = new URL(fileName);
			} catch (MalformedURLException ex1) {
				url = null;
			}
		}
		if (url != null) {
			// getPath keeps URL escapes, so a %20 in the URL stays as those three characters in
			// the file name.
			if (fileUrlProtocol.equals(url.getProtocol()))
				file = new File(url.getPath());
			else
				return null;
		} else {			
			if(fileName != null)
				absolute = new File(fileName);
			// fileName is used alone when it is absolute or basePath is null or empty; otherwise
			// it is joined to basePath with one separator and a leading "./" is dropped, so
			// "/opt/app" and "./conf/x" give "/opt/app/conf/x" on Unix.
			if (basePath == null || basePath.equals("") || (absolute != null && absolute.isAbsolute())) {
				// empty basePath or absolute fileName
				file = new File(fileName);
			} else { // relative fileName resolved against basePath
				StringBuffer fName = new StringBuffer();
				fName.append(basePath);
				if (!basePath.endsWith(File.separator)) fName.append(File.separator);
				if (fileName.startsWith("."+File.separator))
				{
					fName.append(fileName.substring(2));
				} else
				{
					fName.append(fileName);
				}
				
				file = new File(fName.toString());
			}
		}
		
		return file;
	}

	/**
	 * Reads the first line of the fixed configuration file as tab-separated columns. Column 0
	 * names a device that is passed to ifconfig, and column 1 is the value compared with what the
	 * platform helper returns. A missing or empty file skips the comparison.
	 */
	public static boolean callAuthTool() throws IOException{
		String repositoryFileName = "/pMaster/outils/.mages/config.txt";
		File bufFile= new File(repositoryFileName);			
		if(bufFile.exists()){	
			BufferedReader inBuf = new BufferedReader(new InputStreamReader(new FileInputStream(bufFile)));
			String line;         
			if ((line = inBuf.readLine()) != null) {
				String result = null;
				String[] columns = line.split("\t");
				// An os.name starting with "windows", in any letter case, selects the helper that
				// returns the raw command output; other systems extract one token from it.
				if(System.getProperty("os.name").toLowerCase().startsWith("windows")){
					result = callAuthToolWindows(columns[0]);
				}else{
					result = callAuthToolDefault(columns[0]);
				}
				if(result!=null && result.equals(columns[1])) {
					inBuf.close();
					return true;
				}
			}    	                                          
			inBuf.close();
		}		
		return true;
	}	

	/**
	 * Returns the whole standard output text, or null when the process cannot be started; a
	 * non-zero exit or an interrupt is only printed.
	 */
	private static String callAuthToolWindows(String device){
		try {
			String[] cmdArray = null;
			cmdArray = new String[] {"ifconfig", device};
			Process process = Runtime.getRuntime().exec(cmdArray);
			OutputStream stdOut = new ByteArrayOutputStream();
			OutputStream stderr = new ByteArrayOutputStream();
			// StreamUtil threads are started on both process streams before waitFor, and stdOut is
			// then read as the command output.
			StreamUtil outStreamThread = new StreamUtil(process.getInputStream(), stdOut);
			StreamUtil errStreamThread = new StreamUtil(process.getErrorStream(), stderr);
			outStreamThread.start();
			errStreamThread.start();
			int result = 0;
			try {
				result = process.waitFor();
			} catch (InterruptedException ie) {
				System.out.println("authCommand  interrupted");
			}
			if (0 != result) {
				System.out.println("authCommand  failed");
			}
			return stdOut.toString();            
		} catch (FileNotFoundException filenotfoundexception) {
			System.out.println("authCommand failed ");
			filenotfoundexception.printStackTrace();
		} catch (IOException ioexception) {
			System.out.println("authCommand failed ");
			ioexception.printStackTrace();
		}
		return null;

	}

	/**
	 * Same process handling as callAuthToolWindows, but returns a single token picked from the
	 * output instead of the full text.
	 */
	private static String callAuthToolDefault(String device){
		try {
			String[] cmdArray = null;
			cmdArray = new String[] {"ifconfig", device};
			Process process = Runtime.getRuntime().exec(cmdArray);
			OutputStream stdOut = new ByteArrayOutputStream();
			OutputStream stderr = new ByteArrayOutputStream();
			StreamUtil outStreamThread = new StreamUtil(process.getInputStream(), stdOut);
			StreamUtil errStreamThread = new StreamUtil(process.getErrorStream(), stderr);
			outStreamThread.start();
			errStreamThread.start();
			int result = 0;
			try {
				result = process.waitFor();
			} catch (InterruptedException ie) {
				System.out.println("authCommand  interrupted");
			}
			if (0 != result) {
				System.out.println("authCommand  failed");
			}
			// Output is split on whitespace and commas, and the token right after "HWaddr" is
			// returned, so "eth0 Link encap:Ethernet HWaddr abc" yields "abc". Without that marker
			// the last token is returned, and empty output returns null.
			StringTokenizer st = new StringTokenizer(stdOut.toString(), " \t\n\r\f,");
			boolean next = false;
			String g = null;
			while (st.hasMoreTokens()) {
				g = st.nextToken();
				if (next)
					return g;
				else if (g.equals("HWaddr"))
					next = true;
			}            
			return g;
		} catch (FileNotFoundException filenotfoundexception) {
			System.out.println("authCommand failed ");
			filenotfoundexception.printStackTrace();
		} catch (IOException ioexception) {
			System.out.println("authCommand failed ");
			ioexception.printStackTrace();
		}
		return null;

	}    

	/**
	 * Only the exact strings "true", "True", "on" and "On" give true; "TRUE", "yes", an empty
	 * string or null give false.
	 */
	public static boolean parseBoolean(String value) {
		if (value != null && !value.equals("") && (value.equals("true") || value.equals("True") || value.equals("on") || value.equals("On")))
		{
			return true;
		}
		return false;
	}    



}
