/*
 * Reads a node's settings from one properties file at construction and answers each setting from
 * that loaded copy; the logger it builds is shared through getLogger.
 */
package org.quateria.kalimamq.nodelib;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.quateria.contractManager.QuateriaUtils;
import org.quateria.util.Logger;

/**
 * A node's settings, read from a properties file.
 */
public class LoadConfig {

	private Properties properties;
	private Logger logger;
	private File propertiesFile;

	/**
	 * Throws IOException when loadProperties returns null; the logger is built from FilesPath, so
	 * that key is read here already.
	 */
	public LoadConfig(String propertiesFile) throws IOException {
		this.propertiesFile = new File(propertiesFile);
		properties = QuateriaUtils.loadProperties(this.propertiesFile);
		if (properties == null) {
			throw new IOException(propertiesFile + " not found");
		}
		logger = new Logger(getFilesPath());
	}

	public Properties getProperties() {
		return properties;
	}

	public File getPropertiesFile() {
		return propertiesFile;
	}

	public Logger getLogger() {
		return logger;
	}

	public String getNodeName() {
		return properties.getProperty("NodeName");
	}

	public int getServerPort() {
		// Integer.parseInt throws NumberFormatException when ServerPort is missing or not a
		// number.
		return Integer.parseInt(properties.getProperty("ServerPort"));
	}

	/**
	 * @return "host:port,host:port", or null when the file names no notary
	 */
	public String getNotariesList() {
		// Like the other String getters, returns the raw value, or null when the key is absent.
		return properties.getProperty("NotariesList");
	}

	public String getFilesPath() {
		return properties.getProperty("FilesPath");
	}

	public String getSerialId() {
		return properties.getProperty("SerialId");
	}

	public String getSiteName() {
		return properties.getProperty("SiteName");
	}

	public String getZone() {
		return properties.getProperty("Zone");
	}

	/**
	 * @return watchdog in ms, -1 when off
	 */
	public int getWatchdog() {
		// Absent gives -1; a value that is not a number throws NumberFormatException.
		return Integer.parseInt(properties.getProperty("Watchdog", "-1"));
	}

	public boolean getGenerateMacAddr() {
		return QuateriaUtils.parseBoolean(properties.getProperty("GenerateMacAddr"));
	}
}
