/*
 * Checks the Logger's level filtering, daily log files, watchdog and alarm requests, then the
 * files written for alarms, mails and FTP transfers. The Logger test writes logParam to set the
 * levels for "srv", then logs at several levels and reads back the log file and the alarm request
 * file. The FTP test shows that a put copies the local file into the spool folder before it
 * appends a line to rcs.rqs, and that the lock file is gone afterwards.
 */
package org.quateria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.contractManager.Ftp_Action;
import org.quateria.contractManager.Mail_Action;

/**
 * Logger and the alarm, mail and FTP request files.
 */
class RequestFilesTest {

	@TempDir
	Path dir;

	static String today() {
		return new SimpleDateFormat("yyMMdd").format(new Date());
	}

	@Test
	void loggerLevelsDailyFilesWatchDogAndAlarms() throws Exception {
		Path requests = dir.resolve("alarm.rqs");
		// The Logger gets a root folder, the alarm request file and the alarm folder written into
		// each request.
		Logger logger = new Logger(dir.toString(), requests.toString(), "/alarms");
		// Writing into dbf succeeds only because the Logger created that folder; each line holds a
		// service name and two tab-separated levels, 50 and 30 for "srv".
		Files.writeString(dir.resolve("dbf/logParam"), "other\t80\t80\nsrv\t50\t30\n");
		// Before "srvsub" has logged anything, the watchdog reports true; after a line is written
		// within the 60 s window, it reports false.
		assertTrue(logger.watchDog(60000, "srvsub"));

		logger.log_srvMsg("srv", "sub", Logger.NOTICE, "kept");
		logger.log_srvMsg("srv", "sub", Logger.INFO, "filtered");
		// The daily log is named service plus sub-service, a dot, and the date as yyMMdd.
		Path log = dir.resolve("log/srvsub." + today());
		String logged = Files.readString(log);
		// NOTICE passes the filter and INFO does not; the kept line starts with 50 and a tab and
		// ends with the message.
		assertTrue(logged.startsWith("50\t") && logged.endsWith("\tkept\n"));
		assertFalse(logged.contains("filtered"));
		assertFalse(logger.watchDog(60000, "srvsub"));
		// The Logger never creates the request file itself.
		assertFalse(Files.exists(requests));

		// alarms are requested only while the request file exists, and at the alarm level
		Files.createFile(requests);
		logger.log_srvMsg("srv", "sub", Logger.WARNING, "warning");
		// WARNING writes nothing to the request file; ERR appends a tab-separated request with the
		// log name, the alarm folder, 30 and the message.
		assertEquals("", Files.readString(requests));
		logger.log_srvMsg("srv", "sub", Logger.ERR, "error");
		String alarm = Files.readString(requests);
		assertTrue(alarm.startsWith("/alarm\tsrvsub." + today() + "\t/alarms\t30\t"));
		assertTrue(alarm.endsWith("\terror\t"));
	}

	@Test
	void alarmAlertFilesAndXml() throws Exception {
		Alarm_Action alarms = new Alarm_Action(dir.toString(), "family");
		// Each write creates one file under family/alerts holding the fields joined with "|".
		assertTrue(alarms.write("30", "STD", 2, "MAIL", "7", "disk full"));
		File[] alerts = dir.resolve("family/alerts").toFile().listFiles();
		assertEquals(1, alerts.length);
		assertEquals("30|STD|2|MAIL|7|disk full", Files.readString(alerts[0].toPath()));
		// toXml fills the alarm date, puts fixed free1 and free2 values, and leaves AlarmStr empty
		// when the last field is empty.
		assertTrue(alarms.toXml("30|STD|2|MAIL|7|").matches("<Error><AlarmLevel>30</AlarmLevel><AlarmType>STD</AlarmType>"
				+ "<NoPlage>2</NoPlage><AlarmDate>.+</AlarmDate><To_Services>MAIL</To_Services><Product_Id>7</Product_Id>"
				+ "<free1>free1</free1><free2>free2</free2><AlarmStr></AlarmStr></Error>"));
		assertTrue(new Alarm_Action("f", "20", "STD", 1, "DISPLAY", BigDecimal.ONE, "text").alarm_Xml
				.contains("<AlarmLevel>20</AlarmLevel>"));
	}

	@Test
	void mailAndFtpRequestFiles() throws Exception {
		Mail_Action mail = new Mail_Action();
		// The paths are set before write; the null copy field is written as the text "null"
		// between the other fields.
		mail.MAIL_PATH = dir.resolve("mails").toString();
		mail.TMP_PATH = dir.resolve("tmp").toString();
		assertTrue(mail.write("subject", "body", "to@localhost", null, "file.pdf"));
		File[] mails = dir.resolve("mails").toFile().listFiles();
		assertEquals(1, mails.length);
		assertEquals("subject|body|to@localhost|null|file.pdf", Files.readString(mails[0].toPath()));

		Ftp_Action ftp = new Ftp_Action(dir.resolve("ftp").toString());
		Path local = Files.writeString(Files.createDirectories(dir.resolve("out")).resolve("data.csv"), "a;b");
		// A put copies the local file into spool and queues a line naming that copy; a missing
		// local file gives false.
		assertTrue(ftp.write("host", "send", "put", local.getParent().toString(), "/in", "data.csv", null));
		assertFalse(ftp.write("host", "send", "put", local.getParent().toString(), "/in", "missing.csv", null));
		// With a null remote folder, the request uses the local folder in its place.
		assertTrue(ftp.write("host", "list", "mget", "/local", null, "*.csv", null));

		File[] spooled = dir.resolve("ftp/spool").toFile().listFiles();
		assertEquals(1, spooled.length);
		assertEquals("a;b", Files.readString(spooled[0].toPath()));
		String spoolDir = dir.resolve("ftp/spool").toString();
		assertEquals(String.join("\n", "host send put lcd " + spoolDir + " cd /in " + spooled[0] + " data.csv",
				"host list mget lcd /local cd /local /local/*.csv", ""), Files.readString(dir.resolve("ftp/rcs.rqs")));
		assertFalse(Files.exists(dir.resolve("ftp/rcs.lock")));

		// a spool copy that fails queues no request
		Ftp_Action broken = new Ftp_Action(dir.resolve("ftp2").toString());
		// Without the spool folder the copy fails, so neither a request nor a lock file is left
		// behind.
		Files.delete(dir.resolve("ftp2/spool"));
		assertFalse(broken.write("host", "send", "put", local.getParent().toString(), "/in", "data.csv", null));
		assertFalse(Files.exists(dir.resolve("ftp2/rcs.rqs")));
		assertFalse(Files.exists(dir.resolve("ftp2/rcs.lock")));
	}
}
