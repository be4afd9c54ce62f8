/*
 * Appends levelled, timestamped messages to per-service daily files under basePath/log. On the
 * first message it reads the log and alarm thresholds from basePath/dbf/logParam. When an alarm
 * request path was given, messages at or below the alarm threshold are also written to that file.
 * Lower numbers are more severe, and a message passes when its level is at most the threshold.
 * Filtered messages below VERB only create or touch the day's file, and watchDog judges liveness
 * from that file's modification time. Without a base path, messages go to standard error.
 */
package org.quateria.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The Logger Class To Define Methods for LOGGING....
 */
public class Logger {
	private File paramDir = null;
	private File logDir = null;
	private String alarmSrvRqs = null;
	private Alarm_Action alarm_Action;
	public String basePath = null;
	/**
	 * -1 means thresholds are not yet loaded; the first log_srvMsg call with a base path loads
	 * them.
	 */
	public int log_Level = -1;
	public File logParamFile;
	/**
	 * Severity steps of 10, from EMERG 0 (most severe) to VERB 80.
	 */
	public static final int EMERG = 0;
	public static final int ALERT = 10;
	public static final int CRIT = 20;
	public static final int ERR = 30;
	public static final int WARNING = 40;
	public static final int NOTICE = 50;
	public static final int INFO = 60;
	public static final int DEBUG = 70;
	public static final int VERB = 80;
	/**
	 * Stays 0 until initLogger sets it.
	 */
	public int alarm_Level;
	private static final int MAX_NUM_ALARMS = 100;

	static String alarm_Type = "STD";
	static int no_Plage = 1;
	static String To_Services = "DISPLAY,MAIL";
	static BigDecimal Product_Id = new BigDecimal(0);
	
	/**
	 * Leaves basePath and logDir null, so every message goes to stderr and watchDog always returns
	 * true.
	 */
	public Logger() throws Exception {}
	
	public Logger(String dataPath) {
		basePath = dataPath;
		// logDir is always null during construction, so this only tests basePath.
		if (logDir == null && basePath != null) {
			String paramPath = basePath + "/dbf";
			String logPath = basePath + "/log";
			// alarmSrvRqs is still null in this constructor, so log_srvMsg never calls alarm().
			alarm_Action = new Alarm_Action(alarmSrvRqs,"Logger");

			paramDir = new File(paramPath);
			if (!paramDir.exists()) {
				paramDir.mkdirs();
			}
			logDir = new File(logPath);
			if (!logDir.exists()) {
				logDir.mkdirs();
			}
		}
		if (logDir == null) {
			System.out.println("log_srvMsg: logDir null " + basePath);
			return;
		}
	}
	
	public Logger(String path, String alarmSrvRqs, String alarmCachePath) {
		basePath = path;
		if (logDir == null && basePath != null) {
			String paramPath = basePath + "/dbf";
			String logPath = basePath + "/log";
			// A non-null alarmSrvRqs turns on alarm forwarding in log_srvMsg.
			this.alarmSrvRqs = alarmSrvRqs;
			this.alarmCachePath = alarmCachePath;
			alarm_Action = new Alarm_Action(alarmSrvRqs,"Logger");

			paramDir = new File(paramPath);
			if (!paramDir.exists()) {
				paramDir.mkdirs();
			}
			logDir = new File(logPath);
			if (!logDir.exists()) {
				logDir.mkdirs();
			}
		}
		if (logDir == null) {
			System.out.println("log_srvMsg: logDir null " + basePath);
			return;
		}
	}

	/**
	 * Only replaces the path; logDir and the created folders stay as they were.
	 */
	public void setBasePath(String path) {
		basePath = path;
	}

	/**
	 * Checks if the specified log files are upto date
	 * 
	 * @param watchDogDelay
	 *            delay in milliseconds that is still considered valid before
	 *            crying dog
	 * @param logFileName
	 *            partial name of the server log file like iface for
	 *            ifacesrv
	 * @return true if it's time for a cry to the sysadmin, false if everything
	 *         is fine
	 */
	public boolean watchDog(long watchDogDelay, String logFileName) {
		if (logDir != null) {
			Calendar rightNow = Calendar.getInstance();
			// Checks today's file, named logFileName plus "." plus yyMMdd.
			File logFile = new File(logDir, logFileName + "."
					+ dateFormat.format(rightNow.getTime()));
			if (!logFile.exists()) {
				return true;
			} else {
				// With a delay of 60000 and a file last modified 90000 ms ago, 90000 > 60000 gives
				// true. After midnight the new day's name is used, so it is true until that file
				// is written or touched.
				long diff = rightNow.getTimeInMillis() - logFile.lastModified();
				return diff > watchDogDelay;
			}
		} else {
			return true;
		}
	}

	public void log_srvMsg(String srv_Name, String sub_Srv, int msg_level,
			String msg) {
		if (logDir != null && basePath != null) {
			Calendar rightNow = Calendar.getInstance();
			// srv_Name and sub_Srv are joined with no separator, and the date suffix starts a new
			// file each day.
			File logFile = new File(logDir, srv_Name + sub_Srv + "."
					+ dateFormat.format(rightNow.getTime()));
			// Runs once per Logger: afterwards log_Level is never negative, so the first
			// srv_Name's thresholds apply to every later service.
			if (log_Level < 0) {
				initLogger(srv_Name);
			}
			if (msg_level <= log_Level) {
				// Line format is level TAB HHmmss TAB message, for example "30\t142501\tdisk
				// full\n".
				String logStr = msg_level + "	"
						+ timeFormat.format(rightNow.getTime()) + "	" + msg
						+ "\n";
				
				if (alarmSrvRqs != null) {
					alarm(msg_level,logStr,logFile);
				}
				
				log(msg_level,logStr,logFile);
			} else if (msg_level < VERB) {
				// filtered message: only create or touch the log file
				if (!logFile.exists()) {
					FileWriter logWriter = null;
					try {
						// Opening in append mode creates the empty file without writing anything.
						logWriter = new FileWriter(logFile, true);
					} 
					catch (FileNotFoundException e) {
						System.err.println("log_srvMsglogWriter write : "
								+ logFile.getPath() + " ex : " 
								+ e.getLocalizedMessage());
					} 
					catch (IOException e) {
						System.err.println("log_srvMsglogWriter write : "
								+ logFile.getPath() + " ex : " 
								+ e.getLocalizedMessage());
					} 
					finally {
						try {
							logFile.setWritable(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (logWriter != null) {
								logWriter.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Updates only the modification time, so watchDog sees activity without the
					// content growing.
					logFile.setLastModified(rightNow.getTimeInMillis());
				}
			}
		} else {
			System.err.println("log_srvMsg:" + srv_Name + ":" + sub_Srv + ":"
					+ msg_level + ":" + msg);
		}
	}
	
	
	private void initLogger(String srv_Name) {
		// This local variable shadows the public logParamFile field, which stays null.
		File logParamFile = new File(basePath + "/dbf/logParam");
		if (!logParamFile.exists()) {
			try {
				System.out.println("log_srvMsg: logParamFile"
						+ logParamFile.getPath()
						+ " doesn't exist, creating one");
				logParamFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Defaults are set before reading, so a missing, empty or non-matching file leaves both
		// thresholds at INFO.
		log_Level = INFO;
		alarm_Level = INFO;
		BufferedReader inBuf = null;
		try {
			inBuf = new BufferedReader(new InputStreamReader(new FileInputStream(logParamFile)));
		} catch (FileNotFoundException e) {
			System.err.println("log_srvMsg logParamFile : "
					+ logParamFile.getPath() + " ex : " 
					+ e.getLocalizedMessage());
		}
		try {
			String paramsLine;
			// If opening failed, inBuf is null and readLine throws NullPointerException; the
			// generic catch below keeps the defaults.
			while ((paramsLine = inBuf.readLine()) != null) {
				// Expected line is name TAB logLevel TAB alarmLevel, for example
				// "ifacesrv\t70\t30", which logs up to DEBUG and alarms up to ERR. The last
				// matching line wins, and a malformed line stops reading but keeps the values
				// already set.
				String[] paramsLineElts = paramsLine.split("	");
				if (srv_Name.equals(paramsLineElts[0])) {
					log_Level = Integer.parseInt(paramsLineElts[1]);
					alarm_Level = Integer.parseInt(paramsLineElts[2]);
				}
			}
		} catch (Exception e) {
			System.err.println("log_srvMsglogParamFile read : "
					+ logParamFile.getPath() + " ex : "
					+ e.getLocalizedMessage());
		}
		try {
			if (inBuf != null) {
				inBuf.close();
			}
		} catch (IOException e) {
			System.err.println("log_srvMsglogParamFile close : "
					+ logParamFile.getPath() + " ex : "
					+ e.getLocalizedMessage());
		}
	}
	
	private void alarm(int msg_level,
						String msg,
						File logFile
		) {
		BufferedWriter alarmWriter = null;
		
		//Alarm request file, alarms are only sent if it exists
		File alarmFile = new File(alarmSrvRqs);
		// The request file's existence acts as the on/off switch for alarms.
		if (!alarmFile.exists()) {
			return ;
		}
		//Write an alarm
		if (msg_level <= alarm_Level) {
			
			try {
				// Not opened in append mode, so the file holds only the latest alarm.
				alarmWriter = new BufferedWriter(new FileWriter(alarmFile));
				// Record is "/alarm", log file name, alarmCachePath and the message,
				// tab-separated, with the message's newlines turned into tabs so it stays on one
				// line.
				alarmWriter.write("/alarm"+"\t"+logFile.getName()+"\t"+alarmCachePath+"\t"+
						msg.replaceAll("\n","\t"));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if(alarmWriter!=null) {
						alarmWriter.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void log(int msg_level,
					String logStr,
					File logFile
		) {
		FileWriter logWriter = null;
		try {
			// Each call opens in append mode and closes again, so nothing stays open between
			// messages.
			logWriter = new FileWriter(logFile, true);
			logWriter.write(logStr);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (logWriter!=null) {
					logWriter.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public void log_srvMsg(String srv_Name, String sub_Srv, int msg_level,
			Exception e) {
		StringWriter sw = new StringWriter();
		// The full stack trace becomes a multi-line message that goes through the same filtering
		// as text messages.
		e.printStackTrace(new PrintWriter(sw));
		log_srvMsg(srv_Name, sub_Srv, msg_level, sw.toString());
	}

	public void log_srvMsg(String srv_Name, String sub_Srv, int msg_level,
			Throwable e) {
		// Exception arguments resolve to the more specific overload above; this one takes other
		// Throwables.
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		log_srvMsg(srv_Name, sub_Srv, msg_level, sw.toString());
	}

	private String aquitTime;
	/**
	 * dateFormat supplies the daily file-name suffix and timeFormat the time column of each line.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
	DateFormat timeFormat = new SimpleDateFormat("HHmmss");
	private String alarmCachePath;

	public String getBasePath() {
		return basePath;
	}
}
