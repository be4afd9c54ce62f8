package org.quateria.util.crypto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.quateria.util.Logger;
import org.quateria.util.crypto.aes.AdvancedEncryptionStandard;

public class KKeyStore {

	private File keys;
	private BufferedWriter file = null;
	private Logger logger;
	private byte[] encryptionKey;

	/**
	 * Create a keybox object and its key file in the specified location
	 * 
	 * @param keyPath directory of the key file
	 * @param keyFile name of the key file
	 * @param encryptionKey key used to encrypt the entries
	 * @param logger
	 * @throws IOException
	 */
	public KKeyStore(String keyPath, String keyFile, byte[] encryptionKey, Logger logger) throws IOException {
		File directory = new File(keyPath);
		this.logger = logger;
		this.encryptionKey = encryptionKey;
		if (!directory.exists())
			directory.mkdirs();

		keys = new File(directory, keyFile);
		if (!keys.exists()) {
			if (!keys.createNewFile()) {
				if (logger != null)
					logger.log_srvMsg("QuateriaUtil", "KeyStore", Logger.ERR, "cannot create " + directory.getAbsolutePath() + keyFile);
			}
		}
	}

	/**
	 * Add the key value pair to the key box
	 * 
	 * @param name name of the key
	 * @param value value of the key, stored encrypted
	 * @throws Exception 
	 */
	public synchronized void putKey(String name, String value) throws Exception {
		ArrayList<String> lines = decryptFile();
		boolean alreadyExist = false;		
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).split("=")[0].equals(name)) {
				lines.set(i, name + "=" + value);
				alreadyExist = true; // found
			}
		}
		
		lines = encryptLines(lines);
		file = new BufferedWriter(new FileWriter(keys));
		synchronized (file) {
			for (int i = 0; i < lines.size(); i++) {
				file.write(lines.get(i));
				file.newLine();
			}
			if (!alreadyExist) {
				ArrayList<String> toAdd = new ArrayList<String>();
				toAdd.add(name + "=" + value);
				toAdd = encryptLines(toAdd);
				file.write(toAdd.get(0));
				file.newLine();
			}
			file.close();
		}
	}

	/**
	 * Get all the keys in the keybox
	 * 
	 * @return String[] with all the key in decrypted form
	 * @throws Exception 
	 */
	public String[] getKey() throws Exception {
		
		ArrayList<String> lines = decryptFile();
		String[] res = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			res[i] = lines.get(i).split("=", 2)[1];
		}
		return res;
	}

	/**
	 * Add the key value pair to the key box
	 * 
	 * @param name name of the key
	 * @param value value of the key, stored encrypted as a hex string
	 * @throws Exception 
	 */
	public synchronized void putKey(String name, byte[] value) throws Exception {
		ArrayList<String> lines = decryptFile();
		boolean alreadyExist = false;		
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).split("=")[0].equals(name)) {
				lines.set(i, name + "=" + HexString.toHexString(value));
				alreadyExist = true; // found
			}
		}
		
		lines = encryptLines(lines);
		file = new BufferedWriter(new FileWriter(keys));
		synchronized (file) {
			for (int i = 0; i < lines.size(); i++) {
				file.write(lines.get(i));
				file.newLine();
			}
			if (!alreadyExist) {
				ArrayList<String> toAdd = new ArrayList<String>();
				toAdd.add(name + "=" + HexString.toHexString(value));
				toAdd = encryptLines(toAdd);
				file.write(toAdd.get(0));
				file.newLine();
			}
			file.close();
		}
	}

	
	/**
	 * Get the key for the corresponding key name
	 * 
	 * @param name name of the key
	 * @return value of the key in decrypted form
	 * @throws Exception 
	 */
	public String getKey(String name) throws Exception {
		String val = "";
		ArrayList<String> decryptedLines = decryptFile();
		int i = 0;
		// skip lines
		while (i < decryptedLines.size() && !decryptedLines.get(i).split("=")[0].equals(name)) {
			i++;
		}
		// found
		if (i < decryptedLines.size()) {
			val = decryptedLines.get(i).split("=", 2)[1];
		}
		return val;
	}

	public boolean keyExist(byte[] key) throws Exception {
		boolean exist = false;

		ArrayList<String> list = decryptFile();

		for (int i = 0; (!exist && i < list.size()); i++) {
			if (list.get(i).split("=", 2)[1].matches(HexString.toHexString(key)))
				exist = true;
		}

		return exist;
	}
	
	
	private ArrayList<String> encryptLines(ArrayList<String> lines) throws Exception {
		
		for (int i = 0; i < lines.size(); i++) {
			// pad to the AES block size
			while (lines.get(i).length() % 16 != 0) {
				lines.set(i, lines.get(i) + "*");
			}
			lines.set(i, HexString.toHexString(
					AdvancedEncryptionStandard.encrypt(lines.get(i).getBytes(), encryptionKey, "6wXvXZLyXMeJWbXy".getBytes(), logger)));
		}
		
		return lines;
	}

	private ArrayList<String> decryptFile() throws Exception {
		ArrayList<String> lines = readFile();
		
		for(int i=0; i<lines.size(); i++){
			lines.set(i, new String(AdvancedEncryptionStandard.decrypt(HexString.hexStrToByte(lines.get(i)), encryptionKey, "6wXvXZLyXMeJWbXy".getBytes(), logger), "UTF-8"));
			
			// drop the padding, which only ends a line
			lines.set(i, lines.get(i).replaceAll("\\*+$", ""));
		}
		return lines;
	}
	
	private ArrayList<String> readFile() throws IOException {
		BufferedReader in = null;

		ArrayList<String> lines = new ArrayList<String>();
		try {
			in = new BufferedReader(new FileReader(keys));
			String line = "";
			while ((line = in.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			if (logger != null) {
				logger.log_srvMsg("QuateriaUtil", "KeyStore", Logger.ERR, "readFile IOException");
				logger.log_srvMsg("QuateriaUtil", "KeyStore", Logger.ERR, e);
			}
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				if (logger != null) {	
					logger.log_srvMsg("QuateriaUtil", "KeyStore", Logger.ERR, "readfile in.close IOException");
					logger.log_srvMsg("QuateriaUtil", "KeyStore", Logger.ERR, e);
				}
			}
		}
		return lines;
	}

	public String getName(byte[] key) throws Exception {
		ArrayList<String> lines = decryptFile();
		String nam = "";
		int i = 0;
		// skip lines
		while (i < lines.size() && !lines.get(i).split("=", 2)[1].matches(HexString.toHexString(key))) {
			i++;
		}
		// found
		if (i < lines.size()) {
			nam = lines.get(i).split("=")[0];
		}
		return nam;
	}
}
