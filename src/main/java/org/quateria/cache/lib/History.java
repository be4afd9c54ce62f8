/*
 * Keeps a per-table history of messages in text files under <filesPath>/histo and serves it back
 * by sequence, by date and as pages of per-user search results. histo_srvMsg is the only method
 * that writes history files. It accepts a message only when its sequence directly follows the last
 * stored one, appends one tab-separated line (time, sequence, previous, key, Base64 message bytes)
 * to the file named by base, table and the message's date property, and then updates the in-memory
 * maps lastSequences and indexes. Readers either scan every file of a table in sorted name order
 * or, for sequence queries, use indexes to skip files whose last sequence is too low. Range and
 * date searches copy matching raw lines into <filesPath>/histo_requests/<userId>, which
 * getSearchData then pages through with a per-user line cursor held in searchResults. The writer
 * and the table readers coordinate through a per-cachePath ReentrantReadWriteLock created on first
 * use.
 */
package org.quateria.cache.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.Logger;
import org.quateria.util.files.FileUtils;

/**
 * Cache history stored in files.
 *
 * @see KMsg
 */
public class History {

  public static final String TYPE_JSON = "json";      // cache value format type are Json
  public static final String TYPE_STRING = "string";     // cache value format type are String
  public static final String TYPE_BYTEARRAY = "bytearray";  // cache value format type are bytes array

  /**
   * Root of the history tree, <filesPath>/histo; stays null when the no-argument constructor is
   * used.
   */
  private File histoDir = null;
  /**
   * Directory holding one search-result file per userId, each overwritten by the next search of
   * that user.
   */
  private File searchDir = null;
  public String filesPath = null;
  public File logParamFile;
  public static Logger logger;
  /**
   * yyMMdd pattern of the date suffix in history file names; used to build a file name from a Date
   * and to parse suffixes back in getFilesBetweenDate.
   */
  public DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
  public DateFormat timeFormat = new SimpleDateFormat("HHmmss");
  /**
   * Per-user paging cursor: userId to the line index in that user's search file where the current
   * page ends. A key is present only after a search wrote at least one line or a page call set it.
   */
  private HashMap<String, Integer> searchResults;
  /**
   * Last sequence stored per cachePath, filled lazily from the files on the first write and
   * advanced only after a successful append.
   */
  private ConcurrentHashMap<String, Long> lastSequences = new ConcurrentHashMap<String, Long>();
  /**
   * One ReentrantReadWriteLock per cachePath, created by addLock and never removed; writeLocks and
   * readLocks hold its two views under the same key.
   */
  private ConcurrentHashMap<String, ReadWriteLock> locks = new ConcurrentHashMap<String, ReadWriteLock>();
  private ConcurrentHashMap<String, Lock> writeLocks = new ConcurrentHashMap<String, Lock>();
  private ConcurrentHashMap<String, Lock> readLocks = new ConcurrentHashMap<String, Lock>();
  /**
   * History file path relative to histoDir, mapped to the sequence on the last line of that file;
   * getFiles(String, String, Long) uses it to pick candidate files without opening them.
   */
  private ConcurrentHashMap<String, Long> indexes = new ConcurrentHashMap<String, Long>();

  /**
   * create an empty History.
   */
  public History() throws Exception {

  }

  /**
   * create a History in the given path and index the existing history files.
   */
  public History(String path) {

    // A null path leaves every directory, the logger and searchResults unset, as with the
    // no-argument constructor.
    filesPath = path;
    if (filesPath != null) {
      // logger is static, so each History built with a path replaces the logger for all instances.
      logger = new Logger(filesPath);

      histoDir = new File(filesPath+"/histo");
      if (!histoDir.exists()) {
        histoDir.mkdirs();
      }
      searchDir = new File(filesPath+"/histo_requests");
      if (!searchDir.exists()) {
        searchDir.mkdirs();
      }
      // The index file sits inside histoDir and is the one walked file skipped when building
      // indexes.
      File indexFile = new File(filesPath+"/histo/histo.index");
      searchResults = new HashMap<String, Integer>();
      try {
      	FileUtils.Finder finder = new FileUtils.Finder(".*");
      	Files.walkFileTree(histoDir.toPath(), finder);
  			List<Path> list = finder.get();
        // Sorting gives a deterministic order; the containsKey check keeps the first entry if one
        // relative path were seen twice.
        Collections.sort(list);
  			for (Path p: list) {
          // Keys use the same relative form that histo_srvMsg later writes
          // (baseName+cachePath+"."+date), so startup entries and new writes update the same key.
          if (p.toFile().isFile() && !indexes.containsKey(histoDir.toPath().relativize(p).toString()) && p.compareTo(indexFile.toPath()) != 0) {
            String lastLine = FileUtils.readLastLine(p.toFile());
            // Column 1 of a history line is the sequence; the last line of a file therefore gives
            // the highest sequence that file holds.
            long sequence = Long.parseLong(lastLine.split("\t")[1]);
            indexes.put(histoDir.toPath().relativize(p).toString(), sequence);
            logger.log_srvMsg("NodeLib", "History", Logger.INFO, "new index: " + p.toString());
          }
        }
      } catch (IOException e) {
        // An IOException part way through the walk leaves indexes holding only the files processed
        // so far; construction still completes.
        logger.log_srvMsg("NodeLib", "History", Logger.INFO, "init HISTORY error="+e.getMessage());
      }

      logger.log_srvMsg("NodeLib", "History", Logger.INFO, "HISTORY histoDir="+histoDir);
      logger.log_srvMsg("NodeLib", "History", Logger.INFO, "HISTORY searchDir="+searchDir);
    }
  }

  /**
   * Only filesPath changes; histoDir, searchDir, the logger and indexes keep what the constructor
   * set.
   */
  public void setFilesPath(String path) {
    filesPath = path;
  }

  /**
   * history of a message process
   * @param baseName: base name
   * @param cachePath: table name with key
   * @param msg: the message to historize
   * @return true if ok
   */
  public boolean histo_srvMsg(String baseName, String cachePath, KMsg msg) {
  	logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "histo_srvMsg cachePath="+cachePath+" seq="+msg.getSequence());
  	boolean res = false;
  	// The first write for a cachePath reads the last stored sequence from disk (or -1 when there
  	// is none); later writes use the cached value.
  	if (lastSequences.get(cachePath) == null) {
  		lastSequences.put(cachePath, getLastSequence(baseName, cachePath));
  	}
    // Sequences must be contiguous: with last sequence 41 only message 42 is accepted; 43 or 41 is
    // logged and false is returned without touching any file. An empty history expects sequence 0.
    if (lastSequences.get(cachePath) != msg.getSequence()-1) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, "histo_srvMsg ERR SEQ last sequence = "+lastSequences.get(cachePath)+" msg sequence = "+msg.getSequence()+" cachePath="+cachePath);
      return res;
    }
    BufferedWriter histoWriter = null;
    // histo/cache_dir/cache_dir/cache.date
		File histoFile = new File(histoDir, baseName+cachePath+"."+msg.getProp("date"));
		// Temporary copy lives at the same relative path under the sibling directory histo.tmp, so
		// both files share one layout.
		File histoFileTmp = new File(histoDir+".tmp", baseName+cachePath+"."+msg.getProp("date"));
		File parent = histoFile.getParentFile();
		File parentTmp = histoFileTmp.getParentFile();
    try {
    	// getLastSequence above takes only the read lock and releases it first;
    	// ReentrantReadWriteLock cannot upgrade a held read lock to a write lock, so keep
    	// read-side calls outside or after this write lock.
    	writeLock(cachePath);
      if (!parent.exists()) {
        parent.mkdirs();
      }
      if (!parentTmp.exists()) {
        parentTmp.mkdirs();
      }
      // The existing file is moved out, appended to in histo.tmp, then moved back, so the path
      // under histo only ever holds a fully written file; during the append that path is absent.
      if (histoFile.exists()) {
				Files.move(histoFile.toPath(), histoFileTmp.toPath(), StandardCopyOption.ATOMIC_MOVE);
      }
			// The stored bytes carry type PUB whatever type the message arrived with; readers
			// rebuild messages from these bytes.
			msg.setType(KMessage.PUB);
      // Line layout read back elsewhere by index: 0 time, 1 sequence, 2 previous, 3 key, 4 Base64
      // of the full message bytes. Tabs or newlines in the time property or key would shift these
      // columns.
      String histoStr = msg.getProp("time")+"\t"
    	  							+msg.getSequence()+"\t"
    	  								+msg.getPrevious()+"\t"
    	  									+msg.getKey()+"\t"
    	  						    		+Base64.getEncoder().encodeToString(msg.getByteArray())+"\n";
			// FileWriter in append mode also creates the file in histo.tmp when no history file
			// existed yet for this date.
			histoWriter = new BufferedWriter(new FileWriter(histoFileTmp, true));
			histoWriter.write(histoStr);
			histoWriter.close();
			// Both maps are updated only after the move back succeeds, so a failed write leaves
			// the cached last sequence unchanged and the same sequence can be retried.
			Files.move(histoFileTmp.toPath(), histoFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
      indexes.put(baseName+cachePath+"."+msg.getProp("date"), msg.getSequence());
			lastSequences.put(cachePath, msg.getSequence());
			res = true;
    } catch (Exception e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, "histo_srvMsg Exception baseName="+baseName+" cachePath="+cachePath);
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
    } finally {
	    if (histoWriter != null) {
	      try {
	        histoWriter.close();
	      } catch (IOException e) {
	        logger.log_srvMsg("NodeLib", "History", Logger.ERR, "histo_srvMsg IOException baseName="+baseName+" cachePath="+cachePath);
	        logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
	      }
	    }
	    // Runs on every path after the try began, including the error paths, so the write lock is
	    // not left held.
	    writeUnlock(cachePath);
    }
    return res;
  }

  /**
   * Returns last sequence from history
   *
   * @param baseName : base name
   * @param cachePath : table name with key
   * @return last sequence
   */
  private long getLastSequence(String baseName, String cachePath) {
  	// Read lock is reentrant, so the nested read lock taken inside getFiles on the same thread
  	// does not block.
  	try {
  		readLock(cachePath);
	  	// Get the last history file of the given table
	  	ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, ".*");
	  	// -1 means no history, which makes sequence 0 the first one histo_srvMsg accepts.
	  	if (files.isEmpty()) {
	  		return -1;
	  	}

	    // Read the last line of this file and get the last sequence
			String lastLine = FileUtils.readLastLine(files.get(files.size()-1).toFile());
			// An empty newest file also yields -1, even if older files hold lines.
			if (lastLine == null) {
				return -1;
			}
			else {
				// The newest file is the last in sorted path order, which follows the yyMMdd
				// suffix within one table.
				return Long.parseLong(lastLine.split("\t")[1]);
			}
  	} catch (IOException e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastSequence IOException baseName="+baseName+" cachePath="+cachePath);
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
      return -1;
    } finally {
    	readUnlock(cachePath);
    }
  }

  /**
   * Decodes the message stored on the newest line of the table and returns its check value;
   * returns the same fixed 32-byte default that checkAllHashs starts its chain with when there is
   * no file, no line or an IOException.
   */
  public byte[] getLastHash(String baseName, String cachePath) {
  	try {
	  	// Get the last history file of the given table
	  	ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, ".*");
	  	if (files.isEmpty()) {
	  		return new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	  	}

	    try {
	    	readLock(cachePath);
	        // Read the last line of this file and get the hash of its message
	  			String lastLine = FileUtils.readLastLine(files.get(files.size()-1).toFile());
	  			if (lastLine == null) {
	  				return new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	  			}
	  			else {
	  				// Column 4 is the Base64 message; the message is rebuilt and only its check
	  				// value is returned.
	  				return KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(lastLine.split("\t")[4]))).getCheck();
	  			}
	    } finally {
	    	readUnlock(cachePath);
	    }
  	} catch (IOException e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastHash IOException baseName="+baseName+" cachePath="+cachePath);
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
      return new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    }
  }

  /**
   * return a Key-Message extracted from history
   *
   * @param baseName : base name
   * @param cachePath : table name with key
   * @param sequence : cache sequence
   * @return the Key-Message
   */
  public KMsg getMsgFromSequence(String baseName, String cachePath, long sequence) {
  	// Finds the one message with an exact sequence, searching only the files whose indexed last
  	// sequence is at least that sequence; returns null when nothing matches or on an IOException.
  	logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getMsgFromSequence baseName="+baseName+" cachePath="+cachePath+" sequence="+sequence);
    boolean sequenceFound = false;
    BufferedReader histoReader = null;
    try {
    	// With files ending at sequences 9, 19 and 29, asking for 15 opens the files ending at 19
    	// and 29, in sorted order, and stops in the first one.
    	ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, Long.valueOf(sequence));
    	for (int i = 0; !sequenceFound && i < files.size(); ++i) {
    		try {
    			readLock(cachePath);

	        // read history file to get the line of the given sequence
	        histoReader = new BufferedReader(new FileReader(files.get(i).toString()));
	        String line;
	        String[] splittedLine;
	        while (!sequenceFound && (line = histoReader.readLine()) != null) {
	          splittedLine = line.split("\t");
	          // Compared as text, so "15" matches 15 but a stored "015" would not.
	          if (splittedLine[1].equals(String.valueOf(sequence))) {
	            sequenceFound = true;
	            KMsg kMsg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(splittedLine[4])));
	            histoReader.close();
	            // Returning here still runs the inner finally, releasing the read lock, and the
	            // outer finally, which closes the reader a second time.
	            return kMsg;
	          }
	        }
	        histoReader.close();
	  			histoReader = null;
    		} finally {
    			readUnlock(cachePath);
    		}
    	}
    } catch (IOException e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgFromSequence IOException baseName="+baseName+" cachePath="+cachePath+" sequence="+sequence);
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
    } finally {
      if (histoReader != null) {
        try {
        	histoReader.close();
        } catch (IOException e) {
          logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgFromSequence IOException during histoReader.close baseName="+baseName+" cachePath="+cachePath+" sequence="+sequence);
          logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        }
      }
    }
    return null;
  }

  /**
   * return a list of Key-Messages extracted from history
   *
   * @param baseName : base name
   * @param cachePath : table name with key
   * @param fromSequence : cache sequence
   * @param toSequence: end of sequences
   * @return the list of Key-Messages
   */
  public ArrayList<KMsg> getMsgFromSequence(String baseName, String cachePath, long fromSequence, long toSequence, String userId) {
    // Copies every line with a sequence in [fromSequence, toSequence] into the user's search file,
    // then returns its first page of 20 messages; if nothing was copied it returns getLastPage of
    // the table instead.
    logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getMsgFromSequence baseName="+baseName+" cachePath="+cachePath+" fromSequence="+fromSequence+" toSequence="+toSequence+" userId="+userId);
    ArrayList<KMsg> kMsgs = new ArrayList<KMsg>();
    FileWriter searchWriter = null;
    BufferedReader histoReader = null;
    FileReader fileReader = null;
  	  try {
  	    boolean allMsgFound = false;
	      // The previous search file of this user is truncated before the history is read, even
	      // when no line ends up matching.
	      File searchFile = new File(searchDir, userId);
	      searchWriter = new FileWriter(searchFile, false);
	      String searchResult = "";
	      // Dropping the cursor first means getSearchData returns nothing for this user until a
	      // match resets it to 0 below.
	      searchResults.remove(userId);
	      ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, Long.valueOf(fromSequence));
	    	for (int i = 0; !allMsgFound && i < files.size(); ++i) {
	    		try {
	    			readLock(cachePath);
		        // read history file to get the sequences between fromSequence and toSequence
						fileReader = new FileReader(files.get(i).toString());
						histoReader = new BufferedReader(fileReader);
		        String line;
		        String[] splittedLine;
		        while (!allMsgFound && (line = histoReader.readLine()) != null) {
		          splittedLine = line.split("\t");
		          long sequence = Long.parseLong(splittedLine[1]);
		          // Lines below fromSequence are skipped; the first line above toSequence ends the
		          // scan of all remaining files.
		          if (sequence >= fromSequence && sequence <= toSequence) {
		            searchResult = line + "\n";
		            searchWriter.write(searchResult);
		          } else if (sequence > toSequence) {
		            allMsgFound = true;
		          }
		        }
		  			histoReader.close();
		  			histoReader = null;
	    		} finally {
	    			readUnlock(cachePath);
	    		}
	    	}
	  			searchWriter.close();
	  			// searchResult holds only the last copied line; a non-empty value is used just to
	  			// tell whether anything was copied.
	  			if(!searchResult.equalsIgnoreCase("")) {
	          searchResults.put(userId, 0);
	  					kMsgs = getSearchData("next", 20, userId);
	  			}
  	  } catch (IOException e) {
  	    logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgFromSequence IOException baseName="+baseName+" cachePath="+cachePath+" fromSequence="+fromSequence+" toSequence="+toSequence);
  	    logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
  	  } finally {
  	    try {
  				if(searchWriter != null) {searchWriter.close();}
  				if(histoReader != null) {histoReader.close();}
  				if(fileReader != null) {fileReader.close();}
  			} catch (IOException e) {
  	      logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgFromSequence IOException during close baseName="+baseName+" cachePath="+cachePath+" fromSequence="+fromSequence+" toSequence="+toSequence);
  	      logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
  			}
    }
    // Also reached after an IOException, so errors fall back to the table's last page.
    if (kMsgs.size() == 0) {
			return getLastPage(baseName, cachePath, 20, false);
		} else {
			return kMsgs;
		}
  }

  /**
   * Gathers up to nbMessages messages from the end of the table, visiting files from the last in
   * sorted order backwards and asking each for only the count still missing.
   */
  public ArrayList<KMsg> getFromLastSequence(String baseName, String cachePath, int nbMessages, boolean invert) {
  	ArrayList<KMsg> kMsgs = new ArrayList<KMsg>();
    try {
    	ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, ".*");
    	// The index advances inside the get call; each pass takes the file at position size-1-i
    	// before incrementing.
    	for (int i = 0; kMsgs.size() < nbMessages && i < files.size(); ) {
    		if (!invert) {
    			ArrayList<KMsg> tmp = new ArrayList<KMsg>();
    			// Without invert, each earlier file's batch is placed in front of what was already
    			// gathered; getFromLastSequenceInFile is told not to invert.
    			tmp.addAll(getFromLastSequenceInFile(files.get(files.size()-(i++)-1).toFile(), nbMessages-kMsgs.size(), false));
    			tmp.addAll(kMsgs);
    			kMsgs = new ArrayList<KMsg>(tmp);
    		} else {
    			// With invert, each earlier file's batch is appended after what was gathered.
    			kMsgs.addAll(getFromLastSequenceInFile(files.get(files.size()-(i++)-1).toFile(), nbMessages-kMsgs.size(), true));
    		}

    	}
    } catch (IOException e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR,"getFromLastSequence IOException baseName="+baseName+" cachePath="+cachePath);
      logger.log_srvMsg("NodeLib", "History", Logger.ERR,e);
    }


  	return kMsgs;
  }

  /**
   * return a list of Key-Messages extracted from history
   *
   * @param baseName : base name
   * @param cachePath : table name with key
   * @param historyCallback : callback to return data
   * @param fromSequence : cache sequence
   */
  public void getAllMsgFromSequence(String baseName, String cachePath, long fromSequence, HistoryCallback historyCallback) {
    BufferedReader histoReader = null;
    try {
    	// Streams every message with sequence >= fromSequence to the callback, file by file, with
    	// no upper bound and no early stop; a null callback still reads all candidate files.
    	ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, Long.valueOf(fromSequence));
    	for (int i = 0; i < files.size(); ++i) {
    		try {
    			readLock(cachePath);
    	    // read history file to get all sequences >= fromSequence
	        histoReader = new BufferedReader(new FileReader(files.get(i).toString()));
    	    String         line;
    	    String[]       splittedLine;
  	      while ((line = histoReader.readLine()) != null) {
  	      	splittedLine = line.split("\t");
  	      	long sequence = Long.parseLong(splittedLine[1]);
  	      	if (sequence >= fromSequence) {
  	      		// The read lock of cachePath is held while the callback runs, so a callback that
  	      		// writes to the same cachePath would wait on the write lock forever.
  	      		if (historyCallback != null) {
  	                historyCallback.onMessageReaded(KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(splittedLine[4]))));
  	              }
  	      	}
  	      }
  	      histoReader.close();
    		} finally {
    			readUnlock(cachePath);
    		}
    	}
    } catch (IOException e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getAllMsgFromSequence IOException baseName="+baseName+" cachePath="+cachePath+" fromSequence="+fromSequence);
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
    } finally {
    	try {
    		if(histoReader != null) {histoReader.close();}
      } catch (IOException e) {
        logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getAllMsgFromSequence IOException during close baseName="+baseName+" cachePath="+cachePath+" fromSequence="+fromSequence);
        logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
      }
    }
  }

  private ArrayList<KMsg> getFromLastSequenceInFile(File file, int nbMessages, boolean invert) {
  	// Decodes column 4 of the lines returned by FileUtils.readLastLines; without invert their
  	// order is reversed before returning. No cachePath lock is taken here.
  	ArrayList<String> lastLines = FileUtils.readLastLines(file, nbMessages);
  	ArrayList<KMsg> kMsgs = new ArrayList<KMsg>();
  	for (String line:lastLines) {
  		kMsgs.add(KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(line.split("\t")[4]))));
  	}
  	if (!invert) {
  		Collections.reverse(kMsgs);
  	}
  	return kMsgs;
  }

  /**
   * return a list of Key-Messages extracted from history
   *
   * @param baseName : base name
   * @param cachePath : table name with key
   * @param fromSequence : cache sequence
   * @param n: number of Key-Messages returned
   * @return the list of Key-Messages
   */
  public ArrayList<KMsg> getNext(String baseName, String cachePath, long fromSequence, int n) {
    // Returns the first n messages with a sequence strictly greater than fromSequence, scanning
    // all files from the oldest; if none exists it returns getLastPage with page size n.
    logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getNext baseName="+baseName+" cachePath="+cachePath+" fromSequence="+fromSequence+" n="+n);
    boolean allMsgFound = false;
    ArrayList<KMsg> kMsgs = new ArrayList<KMsg>();
    BufferedReader histoReader = null;
    try {

      // Get all the history files of the table
    	ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, ".*");
    	for (int i = 0; !allMsgFound && i < files.size(); ++i) {
    		try {
    			readLock(cachePath);

	        // read history file to get the n first sequences > fromSequence
	        histoReader = new BufferedReader(new FileReader(files.get(i).toString()));
	        String line;
	        String[] splittedLine;
	        while (!allMsgFound && (line = histoReader.readLine()) != null) {
	          splittedLine = line.split("\t");
	          long sequence = Long.parseLong(splittedLine[1]);
	          // Strictly greater: the message at fromSequence itself is excluded, so passing the
	          // last sequence of a page gives the page after it.
	          if (sequence > fromSequence) {
	            KMsg kMsg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(splittedLine[4])));
	            kMsgs.add(kMsg);
	          }
	          // Checked after every line, so the scan stops as soon as n messages are held.
	          if (kMsgs.size() == n) {
	            allMsgFound = true;
	          }
	        }
	  			histoReader.close();
	  			histoReader = null;
    		} finally {
    			readUnlock(cachePath);
    		}
    	}
    } catch (IOException e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getNext IOException baseName="+baseName+" cachePath="+cachePath+" fromSequence="+fromSequence+" n="+n);
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
      } finally {
      if (histoReader != null) {
        try {
        	histoReader.close();
        } catch (IOException e) {
          logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getNext IOException during close baseName="+baseName+" cachePath="+cachePath+" fromSequence="+fromSequence+" n="+n);
          logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        }
      }
    }
    
    if (kMsgs.size() == 0) {
      return getLastPage(baseName, cachePath, n, false);
    } else {
    	return kMsgs;
    }
  }

  public ArrayList<KMsg> getPrevious(String baseName, String cachePath, long fromSequence, int n) {
    logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getNext baseName="+baseName+" cachePath="+cachePath+" fromSequence="+fromSequence+" n="+n);
    // Collects every message from the start of the table up to and including the one at
    // fromSequence, then keeps at most n of those just before it.
    boolean allMsgFound = false;
    ArrayList<KMsg> kMsgs = new ArrayList<KMsg>();
    BufferedReader histoReader = null;
    try {

      // Get all the history files of the table
    	ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, cachePath, ".*");
    	for (int i = 0; !allMsgFound && i < files.size(); ++i) {
    		try {
    			readLock(cachePath);

	        // read history file up to fromSequence
	        histoReader = new BufferedReader(new FileReader(files.get(i).toString()));
	        String line;
	        String[] splittedLine;
	        while (!allMsgFound && (line = histoReader.readLine()) != null) {
	          splittedLine = line.split("\t");
	          long sequence = Long.parseLong(splittedLine[1]);
	          KMsg kMsg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(splittedLine[4])));
	          kMsgs.add(kMsg);
	          // Every line up to the match is decoded and kept, so the cost grows with the
	          // position of fromSequence in the table.
	          if (sequence == fromSequence) {
	            allMsgFound = true;
	          }
	        }
	  			histoReader.close();
	  			histoReader = null;
    		} finally {
    			readUnlock(cachePath);
    		}
    	}
    } catch (IOException e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getPrevious IOException baseName="+baseName+" cachePath="+cachePath+" fromSequence="+fromSequence+" n="+n);
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
      } finally {
      if (histoReader != null) {
        try {
        	histoReader.close();
        } catch (IOException e) {
          logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getPrevious IOException during close baseName="+baseName+" cachePath="+cachePath+" fromSequence="+fromSequence+" n="+n);
          logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        }
      }
    }
    // No line carried fromSequence, so the result is empty rather than a partial page.
    if (allMsgFound == false) {
    	return new ArrayList<KMsg>();
    }
    // The last element is the message at fromSequence and is cut off. With 30 collected (sequences
    // 0 to 29) and n=10, subList(19, 29) returns sequences 19 to 28.
    if (kMsgs.size() > n) {
    	return new ArrayList<KMsg>(kMsgs.subList(kMsgs.size()-1-n, kMsgs.size()-1));
    } else {
    	// With fewer than n+1 collected, e.g. fromSequence 5 and n 10, all but the last are
    	// returned: sequences 0 to 4.
    	return new ArrayList<KMsg>(kMsgs.subList(0, kMsgs.size()-1));
    }

  }
  
  /**
   * Reads whole files from the first in sorted order until at least size messages are gathered,
   * then trims the list to the size of the final page when sequences 0..last are cut into pages of
   * size.
   */
  public ArrayList<KMsg> getLastPage(String baseName, String tableName, int size, boolean invert) {    
  	ArrayList<KMsg> kMsgs = new ArrayList<KMsg>();
    try
    {

    	ArrayList<Path> files = (ArrayList<Path>) getFiles(baseName, tableName, ".*");
    	for (int i = 0; kMsgs.size() < size && i < files.size();) {
	  		if (!invert) {
	        // Whole files are added at once, so the gathered list can be longer than size before
	        // trimming.
	        kMsgs.addAll(getMsgInFile(tableName, files.get(i++).toString(), invert));
	  		} else {
	        // With invert each file's content is reversed and placed in front of what was already
	        // gathered.
	        ArrayList<KMsg> tmp = new ArrayList<KMsg>();
          tmp.addAll(getMsgInFile(tableName, files.get(i++).toString(), invert));
          tmp.addAll(kMsgs);
          kMsgs = new ArrayList<KMsg>(tmp);
	  		}
		}
    } catch (IOException e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastPage IOException baseName="+baseName+" cachePath="+tableName);
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
    }
    if (kMsgs.size() >= size) {
    	long higherSequence = getLastSequence(baseName, tableName);
    	// lastPageSize counts the messages on the final page: last sequence 44, size 20 gives 45 %
    	// 20 = 5; last sequence 39 gives 40 % 20 = 0, which is turned into a full page of 20.
    	int lastPageSize = (int)((higherSequence+1) % size);
  		if (lastPageSize == 0) {lastPageSize = size;}
    	// Without invert the first lastPageSize gathered messages are kept, with invert the last
    	// lastPageSize.
    	if (!invert) {
    		return new ArrayList<KMsg>(kMsgs.subList(0, lastPageSize));
    	} else {
    		return new ArrayList<KMsg>(kMsgs.subList(kMsgs.size()-lastPageSize, kMsgs.size()));
    	}
    } else {
    	return kMsgs;
    }
  }

  /**
   * return a Key-Messages extracted from history
   *
   * @param baseName : base name
   * @param cachePath : table name with key
   * @param date : date
   */
  public ArrayList<KMsg> getMsgByDate(String baseName, String cachePath, Date date, String userId) {

    // Copies every line of one day's history file into the user's search file and returns its
    // first page of 20; a missing file surfaces as an IOException, is logged and gives an empty
    // list.
    logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getMsgByDate baseName="+baseName+" cachePath="+cachePath+" date="+dateFormat.format(date));
    ArrayList<KMsg> kMsgs = new ArrayList<KMsg>();
	  FileWriter searchWriter = null;
    BufferedReader histoReader = null;
    FileReader fileReader = null;
    try
    {
    	// The read lock is held for the whole method, including the first getSearchData call, and
    	// released in the finally.
    	readLock(cachePath);
      File searchFile = new File(searchDir, userId);
      searchWriter = new FileWriter(searchFile, false);
      String searchResult = "";
      searchResults.remove(userId);
      // Read histoFile
      fileReader = new FileReader(histoDir+"/"+baseName+"/"+cachePath+"."+dateFormat.format(date));
      // The file opened above is <histoDir>/<baseName>/<cachePath>.<yyMMdd of date>.
      histoReader = new BufferedReader(fileReader);
      String line;
      while ((line = histoReader.readLine()) != null) {
        searchResult = line + "\n";
        searchWriter.write(searchResult);
      }
      searchWriter.close();
      if(!searchResult.equalsIgnoreCase("")) {
        searchResults.put(userId, 0);
        kMsgs = getSearchData("next", 20, userId);
      }
    } catch (IOException e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByDate IOException baseName="+baseName+" cachePath="+cachePath+" date="+dateFormat.format(date)+" format error in history");
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
    } finally {
      try {
			  if(searchWriter != null) {searchWriter.close();}
			  if(histoReader != null) {histoReader.close();}
			  if(fileReader != null) {fileReader.close();}
		  } catch (IOException e) {
        logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByDate IOException during close baseName="+baseName+" cachePath="+cachePath+" date="+dateFormat.format(date)+" format error in history");
        logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		  }
      readUnlock(cachePath);
    }
    return kMsgs;
  }

  /**
   * return a Key-Messages extracted from history
   *
   * @param baseName : base name
   * @param cachePath : table name with key
   * @return the first page of messages found
   */
  public ArrayList<KMsg> getMsgByDate(String baseName, String cachePath, Date fromDate, Date toDate, String userId) 
  {
    // Copies the lines whose full timestamp falls in [fromDate, toDate] from the files of the
    // matching days into the user's search file and returns its first page of 20; any exception,
    // including a parse failure, is logged and leaves an empty list.
    logger.log_srvMsg("NodeLib", "History", Logger.DEBUG, "getMsgByDate baseName="+baseName+" cachePath="+cachePath);
    ArrayList<KMsg> kMsgs = new ArrayList<KMsg>();
	  FileWriter searchWriter = null;
    BufferedReader histoReader = null;
    FileReader fileReader = null;
    try
    {
      File searchFile = new File(searchDir, userId);
      searchWriter = new FileWriter(searchFile, false);
      String searchResult = "";
      searchResults.remove(userId);
      boolean allMsgFound = false;
      // Candidate files are already limited to whole days between the two dates and sorted by
      // path.
      ArrayList<String> files = getFilesBetweenDate(baseName, cachePath, fromDate, toDate);
		  for (int i = 0; i < files.size(); ++i) {
    		try {
    			readLock(cachePath);

    	  	fileReader = new FileReader(files.get(i));
          // Read histoFile
  	      histoReader = new BufferedReader(fileReader);
  	      String line;
  	      String[] splittedLine;
  	      // The last dot-separated part of the file path is its yyMMdd suffix; joined with the
  	      // HHmmss time column it forms a full yyMMddHHmmss timestamp.
  	      String[] split = files.get(i).split("\\.");
  	      while (!allMsgFound && (line = histoReader.readLine()) != null) {
  	        splittedLine = line.split("\t");
  	        Calendar time = Calendar.getInstance();
  	        DateFormat format = new SimpleDateFormat("yyMMddHHmmss");
  	        time.setTime(format.parse(split[split.length-1]+splittedLine[0]));
  	        // Sign product of two comparisons: with fromDate <= toDate it is non-negative exactly
  	        // when fromDate <= time <= toDate, ends included.
  	        if (time.getTime().compareTo(fromDate) * toDate.compareTo(time.getTime()) >= 0) {
  	          searchResult = line + "\n";
  	          searchWriter.write(searchResult);
  	        } else if (time.getTime().compareTo(toDate) > 0) {
  	          // allMsgFound is never reset, so once one line is past toDate no later file is read
  	          // either.
  	          allMsgFound = true;
  	        }
  	      }
  	      histoReader.close();
  	      histoReader = null;
    		} finally {
    			readUnlock(cachePath);
    		}
  	    
		  }
	    // Same empty-string test as in the sequence search decides whether a cursor is set and a
	    // page returned.
	    searchWriter.close();
	    if (!searchResult.equalsIgnoreCase("")) {
        searchResults.put(userId, 0);
        kMsgs = getSearchData("next", 20, userId);
      }
    } catch (Exception e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByDate IOException baseName="+baseName+" cachePath="+cachePath);
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
    } finally {
      try
      {
        if(searchWriter != null) {searchWriter.close();}
  		  if(histoReader != null) {histoReader.close();}
        if(fileReader != null) {fileReader.close();}
      }
      catch (IOException e)
      {
        logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getMsgByDate IOException during close baseName="+baseName+" cachePath="+cachePath);
        logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
      }
    }
    return kMsgs;
  }

  /**
   * return a Key-Messages extracted from history
   *
   * @param nextOrPrevious : type of search page (next or previous)
   * @param nbMessages : number of message to get
   * @param userId: user Id used as file name of these results
   */
  public ArrayList<KMsg> getSearchData(String nextOrPrevious, int nbMessages, String userId) {
    // Reads one page of the user's search file around the cursor in searchResults, moving the
    // cursor; returns an empty list when the user has no cursor or on any exception.
    ArrayList<KMsg> kMsgs = new ArrayList<KMsg>();
    if (searchResults.containsKey(userId)) {
      // The cursor is the line index just past the last page returned, e.g. 20 after the first
      // page of 20.
      int oldIndex = searchResults.get(userId);
      BufferedReader searchReader = null;
      try
      {
  			searchReader = new BufferedReader(new FileReader(searchDir+"/"+userId));
  	    // read search file to get the page of nbMessages lines
  	    String line;
  	    String[] splittedLine;
        int countLines;
        int newIndex;
        boolean allMsgFound = false;
        // Only the exact word previous, in any case, goes backwards; any other value pages
        // forwards.
        if(nextOrPrevious.equalsIgnoreCase("previous")) {
          if (oldIndex-nbMessages < nbMessages) {
        	  newIndex = nbMessages;
          } else {
        	  newIndex = oldIndex-nbMessages;
          };
    		  searchResults.put(userId, newIndex);
  				countLines = 0;
    		  while (!allMsgFound && (line = searchReader.readLine()) != null) {
    				// Lines before the page are read and skipped; reading stops once the page end
    				// is reached.
    				if (countLines >= (newIndex-nbMessages) && countLines < newIndex) {
    	        	  splittedLine = line.split("\t");
    	            KMsg kMsg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(splittedLine[4])));
    	            kMsgs.add(kMsg);
    				}
    				if (++countLines == newIndex) {
    				  allMsgFound = true;
    				}
    		  }
        } else {
        	// Forward page is lines [cursor, cursor+n); the cursor moves only if at least one line
        	// was returned.
        	newIndex = oldIndex + nbMessages;
          countLines = 0;
          while (!allMsgFound && (line = searchReader.readLine()) != null) {
        	if (countLines >= oldIndex && countLines < newIndex) {
        	  splittedLine = line.split("\t");
        	  KMsg kMsg = KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(splittedLine[4])));
        	  kMsgs.add(kMsg);
        	}
        	if (++countLines == newIndex) {
        	  allMsgFound = true;
        	}
          }
          if (kMsgs.size() == 0 && countLines != 0) {
        	searchResults.put(userId, oldIndex - nbMessages);
        	kMsgs = getSearchData(nextOrPrevious, nbMessages, userId);
          } else if (kMsgs.size() != 0) {
        	searchResults.put(userId, newIndex);
          }
        }
  		} catch (Exception e) {
  		  logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getSearchData Exception nextOrPrevious="+nextOrPrevious+" nbMessages="+nbMessages+" userId="+userId);
  		  logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
  		} finally {
        try
        {
          if(searchReader != null) {searchReader.close();}
        }
        catch (IOException e)
        {
          logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getSearchData IOException nextOrPrevious="+nextOrPrevious+" nbMessages="+nbMessages+" userId="+userId);
          logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
        }
      }
    }
    return kMsgs;
  }

  public ArrayList<KMsg> getFirstSearch(int pageSize, String userId) {
    searchResults.put(userId, 0);
    return getSearchData("next", pageSize, userId);
  }
  
  public ArrayList<KMsg> getLastSearch(int pageSize, String userId) {
    BufferedReader searchReader = null;
    int lines;	
    try
    {
      // Counts the lines, places the cursor at the start of the last page, then reads it forwards.
      lines = 0;
      searchReader = new BufferedReader(new FileReader(searchDir+"/"+userId));
      String line = null;
      while ((line = searchReader.readLine()) != null) {
        ++lines;
      }
      int lastPageSize = lines%pageSize;
      if (lastPageSize == 0) {lastPageSize = pageSize;}
      searchResults.put(userId, lines-lastPageSize);
    } catch (Exception e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastSearch Exception pageSize="+pageSize+" userId="+userId);
      logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
    } finally {
      try
      {
        if(searchReader != null) {searchReader.close();}
      } catch (IOException e) {
        logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getLastSearch IOException pageSize="+pageSize+" userId="+userId);
        logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
      }
    }
    return getSearchData("next", pageSize, userId);
  }
  
  /**
   * Counts the lines of the user's search file and returns the count as a message with key
   * exportFileNbLines and the decimal count as body bytes; the paging cursor is reset to 0.
   */
  public KMsg getExportSearch(String userId) {
	    BufferedReader searchReader = null;
	    // When the file is missing or reading fails, the count already reached (0 for a missing
	    // file) is what the returned message carries.
	    int lines = 0;
	    try
	    {
	      searchReader = new BufferedReader(new FileReader(searchDir+"/"+userId));
	      String line = null;
	      while ((line = searchReader.readLine()) != null) {
	        ++lines;
	      }
	      searchResults.put(userId, 0);
	    } catch (FileNotFoundException e) {
	    	logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getExportSearch FileNotFoundException userId="+userId);
		    logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
		  	KMsg kMsg = new KMsg(0L);
			kMsg.setKey("exportFileNbLines");
			kMsg.setBody("0".getBytes());
	    } catch (IOException e) {
	  	  logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getExportSearch IOException userId="+userId);
	  	  logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
	  	KMsg kMsg = new KMsg(0L);
		kMsg.setKey("exportFileNbLines");
		kMsg.setBody("0".getBytes());
	    } finally {
	      try
	      {
	        if (searchReader != null) {searchReader.close();}
	      } catch (IOException e) {
	        logger.log_srvMsg("NodeLib", "History", Logger.ERR, "getExportSearch IOException during close userId="+userId);
	        logger.log_srvMsg("NodeLib", "History", Logger.ERR, e);
	      }
	    }
	    KMsg kMsg = new KMsg(0L);
		kMsg.setKey("exportFileNbLines");
		kMsg.setBody((""+lines).getBytes());
	    return kMsg;
	  }

  private List<Path> getFiles(String baseName, String cachePath, String pattern) throws IOException {
  	try {
  		readLock(cachePath);
  		// Table path <histoDir>/<baseName>/<cachePath>; files match when their path is this path,
  		// a literal dot and the given pattern.
  		Path path = Paths.get(histoDir.toString()+"/"+baseName, cachePath);
    	// Backslashes become forward slashes so the regex is built from one separator style;
    	// pattern is inserted as regex text, so ".*" takes every date suffix.
    	FileUtils.Finder finder = new FileUtils.Finder(path.toAbsolutePath().toString().replace("\\", "/")+"\\."+pattern);
    	// The whole histo tree is walked on each call, so cost grows with the total number of
    	// history files, not just this table's.
    	Files.walkFileTree(histoDir.toPath(), finder);
  		List<Path> list = finder.get();
      Collections.sort(list);
  		return list;
  	} finally {
  		readUnlock(cachePath);
  	}
  }

  /**
   * Selects files from indexes alone, without touching the disk or any lock: a key matches when
   * removing baseName and cutting at the first dot leaves cachePath, and its last sequence is at
   * least fromSequence.
   */
  private List<Path> getFiles(String baseName, String cachePath, Long fromSequence) {
    ArrayList<Path> paths = new ArrayList<>();
    for (Map.Entry<String, Long> index: indexes.entrySet()) {
      // The index value is a file's highest sequence, so a file ending below fromSequence cannot
      // hold it and is skipped.
      if (index.getKey().replace(baseName, "").split("\\.")[0].equals(cachePath) && index.getValue() >= fromSequence) {
        paths.add(Paths.get(histoDir.toString(), index.getKey()));
      }
    }
    // Sorting restores the yyMMdd order of the files, which the ConcurrentHashMap iteration does
    // not give.
    Collections.sort(paths);
    return paths;
  }

  /**
   * Decodes every line of one file into a message list under the cachePath read lock; on an
   * IOException the messages read so far are returned.
   */
  private ArrayList<KMsg> getMsgInFile(String cachePath, String file, boolean invert) throws NumberFormatException {
    ArrayList<KMsg> kMsgs = new ArrayList<KMsg>();
    BufferedReader reader = null;
  	try {
  		readLock(cachePath);
      reader = new BufferedReader(new FileReader(file));
      String         line;
      while ((line = reader.readLine()) != null) {
        kMsgs.add(KMsg.setMessage(KMessage.build(Base64.getDecoder().decode(line.split("\t")[4]))));
      }
  	} catch (IOException e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR,"getMsgInFile IOException file="+file);
      logger.log_srvMsg("NodeLib", "History", Logger.ERR,e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          logger.log_srvMsg("NodeLib", "History", Logger.ERR,"getMsgInFile IOException during close file="+file);
          logger.log_srvMsg("NodeLib", "History", Logger.ERR,e);
        }
      }
      readUnlock(cachePath);
    }

      // invert reverses the file's line order after reading.
      if (invert) {
        Collections.reverse(kMsgs);
      }
    return kMsgs;
  }

  /**
   * Lists the files of one table whose yyMMdd suffix falls on a day from fromDate to toDate, both
   * days included, as sorted absolute paths.
   */
  private ArrayList<String> getFilesBetweenDate(String baseName, String cachePath, Date fromDate, Date toDate) throws IOException {
  	try {
  		readLock(cachePath);
	  	ArrayList<String> files = new ArrayList<>();
	  	// cacheName is the last /-separated segment of cachePath and must equal the part of a file
	  	// name before its first dot.
	  	String[] cachePathSplitted = cachePath.split("/");
	  	String cacheName = cachePathSplitted[cachePathSplitted.length-1];
	  	// Removing the last occurrence of cacheName gives the table's parent directory: cachePath
	  	// "/a/t" yields cacheName "t" and directory <histoDir>/<baseName>/a/. cacheName goes into
	  	// the regex as is, so regex characters in it are interpreted.
	  	File cachePathDir = new File(histoDir.getAbsolutePath() + "/" + baseName + cachePath.replaceFirst("(?s)" + cacheName + "(?!.*?" + cacheName + ")", ""));
	  	// Only plain files in that directory are checked; subdirectories are not descended into.
	  	for (File file: cachePathDir.listFiles()) {
  			if (!file.isDirectory()) {
	  			String[] splittedName = file.getName().split("\\.");
					try {
						// A name whose second part does not parse as yyMMdd is logged and skipped;
						// the other files are still checked.
						Date date = dateFormat.parse(splittedName[1]);
						// dateMin and dateMax stretch the range to the start of fromDate's day and
						// the end of toDate's day, so a file dated on either end day is included.
						Calendar dateMin = Calendar.getInstance();
						dateMin.setTime(fromDate);
						dateMin.set(Calendar.HOUR_OF_DAY, 0);
						dateMin.set(Calendar.MINUTE, 0);
						dateMin.set(Calendar.SECOND, 0);
						Calendar dateMax = Calendar.getInstance();
						dateMax.setTime(toDate);
						dateMax.set(Calendar.HOUR_OF_DAY, 23);
						dateMax.set(Calendar.MINUTE, 59);
						dateMax.set(Calendar.SECOND, 59);
		    		// Same sign-product range test as in getMsgByDate, here between the file's
		    		// date and the widened day limits.
		    		if (splittedName[0].equals(cacheName) && date.compareTo(dateMin.getTime()) * dateMax.getTime().compareTo(date) >= 0) {
		    			files.add(file.getAbsolutePath());
		    		}
		    	} catch (ParseException e) {
		    		logger.log_srvMsg("NodeLib", "History", Logger.ERR,"getFilesBetweenDate ParseException baseName="+baseName+" cachePath="+cachePath+" fromDate="+fromDate+" toDate="+toDate);
		        logger.log_srvMsg("NodeLib", "History", Logger.ERR,e);
		    	}
	      }
	  	}
	    Collections.sort(files);
	    return files;
  	} finally {
  		readUnlock(cachePath);
  	}
  }

  /**
   * Checks the whole table for an unbroken chain: sequences must run 0,1,2,... across all files in
   * order, and every stored check must match the value recomputed from the previous one. Returns
   * true for a table with no files.
   */
  public boolean checkAllHashs(String baseName, String cachePath) {
  	BufferedReader histoReader = null;
    try {
      // get all history files
    	ArrayList<Path> histoFiles = (ArrayList<Path>) getFiles(baseName, cachePath, ".*");
      // Starts at -1 so the first line must carry sequence 0.
      long lastSeq = -1;
      // Chain start value used as the previous check for the first message.
      byte[] lastHash = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
      for (Path path:histoFiles) {
        try {
      	  readLock(cachePath);
	        histoReader = new BufferedReader(new FileReader(path.toString()));
	        String         line;
	        while ((line = histoReader.readLine()) != null) {
	          // Column 4 holds the stored message; its check is saved before being replaced.
	          KMsg msg = KMsg.setMessage(KMsg.build(Base64.getDecoder().decode(line.split("\t")[4])));
	          byte[] hash = msg.getCheck();
	          // The check field is set to the previous computed value before hashing the frames,
	          // so each message's check covers its content and its predecessor's check.
	          msg.setCheck(lastHash);
	          Hash h = new Hash(msg.getFrames());
	          lastHash = h.getHash();
	          // The first mismatch in hash or sequence is logged with both values and ends the
	          // check with false; later lines are not read.
	          if (!Arrays.equals(lastHash, hash) || msg.getSequence() != lastSeq+1) {
	          	logger.log_srvMsg("NodeLib", "History", Logger.ERR,"checkAllHashs cachePath: "+cachePath+" uncorrect hash or sequence key: "+msg.getKey()+" sequence: "+msg.getSequence()+" lastSeq: "+lastSeq+" hash:"+Arrays.toString(hash)+" lastHash:"+Arrays.toString(lastHash));
	          	histoReader.close();
	            return false;
	          }
	          lastSeq = msg.getSequence();
	        }
	        histoReader.close();
		  		histoReader = null;
        } finally {
      	  readUnlock(cachePath);
        }
      }
    } catch (IOException | NoSuchAlgorithmException e) {
      logger.log_srvMsg("NodeLib", "History", Logger.ERR,"checkAllHashs IOException baseName="+baseName+" cachePath="+cachePath);
      logger.log_srvMsg("NodeLib", "History", Logger.ERR,e);
      return false;
    } finally {
      if (histoReader != null) {
        try {
          histoReader.close();
        } catch (IOException e) {
          logger.log_srvMsg("NodeLib", "History", Logger.ERR,"checkAllHashs IOException during close baseName="+baseName+" cachePath="+cachePath);
          logger.log_srvMsg("NodeLib", "History", Logger.ERR,e);
        }
      }
    }
    return true;
  }

  /**
   * synchronized makes the check-then-create atomic, so two threads cannot install different locks
   * for one cachePath; the three maps are filled together.
   */
  private synchronized void addLock(String cachePath) {
  	if (locks.containsKey(cachePath)) {
  		return;
  	}
	  	locks.put(cachePath, new ReentrantReadWriteLock());
		ReadWriteLock lock = locks.get(cachePath);
		writeLocks.put(cachePath, lock.writeLock());
		readLocks.put(cachePath, lock.readLock());
  }

	/**
	 * The lock is created on first use; every writeUnlock must follow a writeLock on the same
	 * thread, as ReentrantReadWriteLock requires.
	 */
	private void writeLock(String cachePath) {
		addLock(cachePath);
		writeLocks.get(cachePath).lock();
	}

	/**
	 * Only valid after writeLock for the same cachePath; the map lookup assumes addLock already
	 * ran.
	 */
	private void writeUnlock(String cachePath) {
		writeLocks.get(cachePath).unlock();
	}

	/**
	 * Read locks are shared and reentrant, so nested read locking on one thread, as in
	 * getLastSequence calling getFiles, does not block.
	 */
	private void readLock(String cachePath) {
  	addLock(cachePath);
		readLocks.get(cachePath).lock();
	}

	/**
	 * Must balance a readLock on the same thread and cachePath; each read lock taken is counted
	 * and released separately.
	 */
	private void readUnlock(String cachePath) {
		readLocks.get(cachePath).unlock();
	}
}
