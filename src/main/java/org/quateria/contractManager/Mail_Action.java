/*
 * Saves a mail as one pipe-separated line, subject|body|to|cc|attachment, in a file under
 * MAIL_PATH. The five-argument write does the work in order. It creates both directories if they
 * are absent, reserves a unique empty file in MAIL_PATH, points tmpFile at the same name under
 * TMP_PATH, stores the values in the fields and calls write(File). That method writes the line to
 * the temporary file and moves it onto the reserved name. Each call returns true on success and
 * false on any IOException.
 */
package org.quateria.contractManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Mail_Action {
	public String Mail_Subject ;
	/**
	 * MAIL_PATH and TMP_PATH are public and are read on each call of the five-argument write, so
	 * changing them before that call redirects both the mail and its temporary file.
	 */
	public String MAIL_PATH = "/pMaster/mages/mails";
	public String TMP_PATH = "/pMaster/mages/tmp";
	
	public String  Mail_Body ;
	public String  mail_Ccmailid ;
	public String  mailto ;
	public String  fileAttachement ;
	BufferedWriter mailWriter;
	private File mailDir;
	private File mailFile;
	/**
	 * mailFile and tmpFile are set only by the five-argument write and read by write(File), so
	 * write(File) relies on that call having run first.
	 */
	private File tmpFile;
	
	public Mail_Action (){}
	
	public Mail_Action(String mail_Subject,String Mail_Body, String mailto, String mail_Ccmailid,String fileAttachement) 
	{
		super();
		this.Mail_Subject	= mail_Subject;
		this.Mail_Body 		= Mail_Body;
		this.mailto 		= mailto;
		this.mail_Ccmailid 	= mail_Ccmailid;
		this.fileAttachement= fileAttachement;
	}
	public void setMail_Body(String Mail_Body) {
	       this.Mail_Body = Mail_Body;
	}

	public void setMailto(String mailto) {
	       this.mailto = mailto;
	}
	public void setMail_Ccmailid(String mail_Ccmailid) {
	    this.mail_Ccmailid = mail_Ccmailid;
	}
	/**
	 * Sets fileAttachement, the last field of the written line.
	 */
	public void setDescription(String fileAttachement) {
	       this.fileAttachement = fileAttachement;
	}

	public String getMail_Body() {
	    return Mail_Body;
	}
	
	public String getMailto() {
	    return mailto;
	}
	public String getMail_Ccmailid() {
	    return mail_Ccmailid;
	}
	public String getfFileAttachement() {
	    return fileAttachement;
	}
	
	/**
	 * Gives the same line that write(File) puts in the mail file; a null field shows as the text
	 * null.
	 */
	public String toString() {
		return Mail_Subject + "|" + Mail_Body + "|" + mailto + "|" + mail_Ccmailid + "|" + fileAttachement ;
	}
	
	/**
	 * Returns false if reserving the file name fails, and otherwise returns whatever write(File)
	 * returns.
	 */
	public boolean write(String mail_Subject,String Mail_Body, String mailto, String mail_Ccmailid,String fileAttachement){
		mailDir = new File(MAIL_PATH);
		if (!mailDir.exists()) {
			mailDir.mkdirs();
		}
		File tmpDir = new File(TMP_PATH);
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		try {
			// createTempFile creates an empty file whose unique name starts with mage and ends
			// with mail, so two writers never get the same name; the temporary file reuses that
			// name under TMP_PATH.
			mailFile = File.createTempFile("mage", "mail", mailDir);
			tmpFile = new File(TMP_PATH, mailFile.getName());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// The fields change only after the name is reserved, so a failed reservation keeps the
		// previous mail's values.
		this.Mail_Subject	= mail_Subject;
		this.Mail_Body 		= Mail_Body;
		this.mail_Ccmailid 	= mail_Ccmailid;
		this.mailto 		= mailto;
		this.fileAttachement= fileAttachement;
		return write(mailFile);
	}
	// Writes the mail to the temporary file, then moves it into place. On failure the reserved
	// name and the temporary file are removed, so no empty mail is left for pickup.
	public boolean write(File  mailFile){
		try {
			mailWriter = new BufferedWriter(new FileWriter(tmpFile));
			mailWriter.write(Mail_Subject + "|" + Mail_Body+ "|" + mailto + "|" + mail_Ccmailid + "|" + fileAttachement );
			mailWriter.flush();
			mailWriter.close();
			// REPLACE_EXISTING is needed because the target already exists as the empty reserved
			// file.
			Files.move(tmpFile.toPath(), mailFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
			tmpFile.delete();
			mailFile.delete();
			return false;
		}
		return true;
	}
}
