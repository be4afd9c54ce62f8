/*
 * Queues transfer requests such as put, get, mput and delete by appending one text line per
 * request to the request file rcs.rqs in a configured directory. The constructor creates that
 * directory and its spool subdirectory. For each request, write takes the rcs.lock file, copies
 * the local file into the spool for put and append so the queued line names that copy, then
 * appends the line and deletes the lock.
 */
package org.quateria.contractManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.quateria.util.files.FileUtils;

public class Ftp_Action {
	public String Ftp_Subject;
	  BufferedWriter ftpWriter;
	  private DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
	  private String BASE_NAME="rcs";
	  private File ftpSrvDir;
	  private File JFTP_FILE;
	  private File LOCK_FILE;
	  private File spoolDir;
	  /**
	   * Captured once at construction, so every spool name made by this instance carries the same
	   * yyMMddHHmmss stamp, and only the ind counter tells those names apart.
	   */
	  private Calendar rightNow= Calendar.getInstance();
	  private File local_file, spool_file;
	  
	  public Ftp_Action(String ftpPath){
	    ftpSrvDir=new File(ftpPath) ;
	    if(!ftpSrvDir.exists()) ftpSrvDir.mkdirs();
	    JFTP_FILE=new File(ftpSrvDir,"rcs.rqs") ;
	    LOCK_FILE=new File(ftpSrvDir,"rcs.lock") ;
	    spoolDir=new File(ftpSrvDir,"spool") ;
	    if(!spoolDir.exists()) spoolDir.mkdirs();
	  }
	  /**
	   * Returns false without queueing when the lock cannot be taken, when the local file for put
	   * or append is missing, when the spool copy fails or when the request file cannot be
	   * written; each failure after locking deletes the lock file first. A cmd other than the ones
	   * tested below appends nothing but still returns true, and cmd must not be null.
	   */
	  public boolean write(String host, String action, String cmd, String local_Dir, String remote_Dir, String loc_File, String dest_File){
	    int ind=0;
	    // A null remote directory or destination name defaults to the local one.
	    if(remote_Dir==null) remote_Dir=local_Dir ;
	    if(dest_File==null) dest_File=loc_File;
	    
	    try {
		      FileUtils.lockFile(LOCK_FILE);
		    } catch (IOException e) {
		      e.printStackTrace();
		      return false;
		    }
	    
	    local_file=new File(local_Dir, loc_File);
	    if(cmd.equals("put") || cmd.equals("append")){
	    	if(!local_file.exists()) {if(LOCK_FILE.exists()) LOCK_FILE.delete();return false;}  // file sending stops
	    	// we will copy the source file into spool dir and send this copy.
	    	spool_file=new File(spoolDir,BASE_NAME+ind+dateFormat.format(rightNow.getTime()));
	    	// Probes names until one is not already present in the spool directory.
	    	while(spool_file.exists()){
	    		spool_file=new File(spoolDir,BASE_NAME+ind+dateFormat.format(rightNow.getTime()));
	    		ind++;
	    	}
	    	try {
				FileUtils.copy(local_file,spool_file);
			} catch (IOException e) {
				// no request for a missing or partial copy
				e.printStackTrace();spool_file.delete();if(LOCK_FILE.exists()) LOCK_FILE.delete();return false;
			}
	    	// From here the request refers to the spool copy, so the queued line points into
	    	// spoolDir rather than at the caller's file.
	    	local_file=spool_file; local_Dir=spoolDir.getPath() ; 
	    	
	    }
	    try {
	      // Opened in append mode so lines queued earlier are kept.
	      ftpWriter = new BufferedWriter(new FileWriter(JFTP_FILE, true));
	      if(cmd.equals("reset")) ftpWriter.write(host+" "+action+" "+cmd+"\n");
	      // Line shape: host action cmd lcd <localDir> cd <remoteDir> <localPath> <destName>; for
	      // put and append the local directory and path are the spool ones.
	      if(cmd.equals("put") || cmd.equals("append") || cmd.equals("get"))  ftpWriter.write(host+" "+action+" "+cmd+" lcd "+local_Dir+" cd "+remote_Dir+" "+local_file.getPath()+" "+ dest_File+"\n");
	      if(cmd.equals("mput") || cmd.equals("mget")|| cmd.equals("mdelete") || cmd.equals("delete")) ftpWriter.write(host+" "+action+" "+cmd+" lcd "+local_Dir+" cd "+remote_Dir+" "+local_file.getPath()+"\n");
	      ftpWriter.flush(); ftpWriter.close();
	      JFTP_FILE.setWritable(true);
	      JFTP_FILE.setReadable(true);
	      LOCK_FILE.delete();
	    
	      return true;
	    } catch (IOException e) {  e.printStackTrace();if(LOCK_FILE.exists()) LOCK_FILE.delete();return false;
	    }
	  }  

}
