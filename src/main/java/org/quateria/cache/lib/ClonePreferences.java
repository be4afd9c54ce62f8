package org.quateria.cache.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.util.Logger;

/**
 * Preferences class uses for transport between application and cache.
 * ClonePreferences are saved in Properties
 * 
 *
 */
public class ClonePreferences {

	/**
	 * Properties preferences
	 */
	
	protected Properties properties_Clone;

	/**
	 * File that contain properties
	 */
	protected File propertiesFilePath;

	/**
	 * Ledger nodeName
	 */
	public String ledgerName;


	/**
	 * Logger for log message
	 */
	public Logger logger;


	/**
	 * Object LoadConfig that contain properties
	 */
	protected LoadConfig loadConfig;
	

	/**
	 * Path of cache files on disk
	 */
	protected String filesPath;
	
	private int diskSoftLimit;
	private int diskHardLimit;
	private long totalDiskSpace;

	/**
	 * @param propertiesFileName Name of properties file
	 */

	public ClonePreferences(String propertiesFileName) {

		// A null name or a missing file only prints a message. properties_Clone, logger and
		// propertiesFilePath then stay null, and both disk limits stay 0.
		if (propertiesFileName != null) {

			FileInputStream fs = null;
			try {

				propertiesFilePath = new File(propertiesFileName);
				if (propertiesFilePath.exists()) {

					// Load store properties system
					loadConfig = new LoadConfig(propertiesFileName);
					logger=loadConfig.getLogger();
					filesPath = loadConfig.getFilesPath();
					properties_Clone = loadConfig.getProperties();
					// Reads the file again into the Properties returned by LoadConfig, so any key
					// present in the file overrides the value held there.
					fs = new FileInputStream(propertiesFilePath);
					properties_Clone.load(fs);
					ledgerName =  properties_Clone.getProperty("LedgerName", "QuateriaLedger");
					
					// Percent values, defaulting to 80 and 90. A non-integer throws
					// NumberFormatException, which the catch below absorbs, leaving this and later
					// fields unset.
					this.diskSoftLimit = Integer.parseInt(properties_Clone.getProperty("DISK_SOFT_LIMIT", "80"));
					this.diskHardLimit = Integer.parseInt(properties_Clone.getProperty("DISK_HARD_LIMIT", "90"));

					// File.getTotalSpace returns 0 when filesPath does not name an existing path,
					// so totalDiskSpace can be 0.
					File file=new File(filesPath);
					totalDiskSpace=file.getTotalSpace();

				} else {
					System.out.println("Erreur store properties ClonePreferences File propertiesFileName " + propertiesFileName
							+ " does not exists USE SETTER to set preferences before using Cache");
				}

			} catch (Exception e) {
				System.out.println("ClonePreferences properties error=" + e.getLocalizedMessage());
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (IOException e) {
						System.out.println("ClonePreferences properties error=" + e.getLocalizedMessage());
					}
				}
			}

		} else {
			System.out.println("ClonePreferences error propertiesFileName null");
		}
	}

	/**
	 * @param ledgerName Ledger name
	 * @param loadConfig LoadConfig object
	 */
	public ClonePreferences(String ledgerName, LoadConfig loadConfig) {
		// This form takes properties_Clone and propertiesFilePath from loadConfig, and leaves both
		// disk limits at 0.
		this.ledgerName=ledgerName;
		setLoadConfig(loadConfig);
		this.logger=loadConfig.getLogger();
		this.filesPath=loadConfig.getFilesPath();
	}

	/**
	 * @return Ledger name
	 */
	public String getLedgerName() {
		return ledgerName;
	}

	/**
	 * @param ledgerName Set ledger name
	 */
	public void setLedgerName(String ledgerName) {
		// Persists to disk right away. This needs properties_Clone and propertiesFilePath to be
		// set.
		this.ledgerName = ledgerName;
		storeProperties_Clone();
	}


	/**
	 * @param path file path of the property file
	 */
	public void storeProperties(String path) {
		try {
			// Writes both property sets into the same file, one after the other, each under its
			// own comment header: loadConfig's first, then properties_Clone.
			FileOutputStream fos = new FileOutputStream(path);
			loadConfig.getProperties().store(fos, "---Quateria Systems Technologie---");
			properties_Clone.store(fos, "---properties_Clone---");
			fos.close();
		} catch (IOException e) {
			// Write failures are only logged, through logger at level ERR, and never thrown to the
			// caller.
			logger.log_srvMsg("NodeLib", "ClonePreferences", Logger.ERR,
					"Erreur store properties " + e.getMessage());
		}
	}

	/**
	 * store preferences in memory
	 */
	public void storeProperties_Clone() {
		// Copies the in-memory ledgerName into the properties before writing, so the file matches
		// the field.
		properties_Clone.setProperty("LedgerName", ledgerName);
		storeProperties(propertiesFilePath.getPath());
	}

	/**
	 * @return properties for cloning on disk
	 */
	public LoadConfig getLoadConfig() {
		return loadConfig;
	}

	/**
	 * @param loadConfig Set properties for cloning on disk
	 */
	public void setLoadConfig(LoadConfig loadConfig) {
		// Rebinds properties_Clone and propertiesFilePath to the new config's. filesPath, logger and
		// totalDiskSpace keep their earlier values.
		this.loadConfig = loadConfig;
		this.properties_Clone = loadConfig.getProperties();
		this.propertiesFilePath = loadConfig.getPropertiesFile();
	}

	/**
	 * @return return disk usage in % beyond it is forbidden to send or store to ledger.
	 */

	public int getDiskSoftLimit() {
		return diskSoftLimit;
	}

	/**
	 * @param diskSoftLimit Set disk usage in % beyond it is forbidden to send or store to ledger.
	 */
	public void setDiskSoftLimit(int diskSoftLimit) {
		// No range check is made; the value is taken as a percentage.
		this.diskSoftLimit = diskSoftLimit;
	}

	/**
	 * @return return disk usage in % beyond it is forbidden to send or store to ledger.
	 */
	public int getDiskHardLimit() {
		return diskHardLimit;
	}

	/**
	 * @param diskHardLimit Set disk usage in % beyond it is forbidden to send or store to ledger.
	 */
	public void setDiskHardLimit(int diskHardLimit) {
		this.diskHardLimit = diskHardLimit;
	}
	
	/**
	 * @return total disk space
	 */
	public long getTotalDiskSpace() {
		return totalDiskSpace;
	}


}
