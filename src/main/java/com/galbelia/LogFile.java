package com.galbelia;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class LogFile {
	private final static Logger logger = Logger.getLogger(LogFile.class);
	static  boolean configured = false;

	
  
	/**
	 * Attaches a rolling file appender at logpath, with logFileSize as a log4j size string.
	 * configured marks that setup finished.
	 */
	public static void configure(String logLevel, String logpath,String logFileSize)
	{
		try {
		PatternLayout layout = new PatternLayout("%-5p %d %m%n");
		RollingFileAppender fileAppender = new RollingFileAppender(layout,logpath);
		
		fileAppender.setName("aivserver");
		fileAppender.setMaxFileSize(logFileSize);
		fileAppender.activateOptions();
		// With zero backups, a full file is truncated on rollover instead of being kept.
		fileAppender.setMaxBackupIndex(0);
		logger.setLevel(Level.toLevel(logLevel));
		logger.addAppender(fileAppender);	
		configured=true;
		
		}
		catch(IOException e)
		{
			logEntry(null, e, "ERROR");
		}

	}
	
	/**
	 * Method to log the message to the log file
	 *
	 * @param msg      - Custom message parameter
	 * @param ex       - Exception
	 * @param loglevel - Log level
	 */
	public static void logEntry(String msg, Exception ex, String loglevel) {
		// Every branch except ALL first sets the logger to the requested level, so an earlier
		// call's level does not filter this message. Unrecognised levels log as FATAL. msg is null
		// when only an exception is logged.
		try {

			if (loglevel.equalsIgnoreCase("TRACE")) {
				logger.setLevel(Level.TRACE);
				logger.trace(msg);

			} else if (loglevel.equalsIgnoreCase("DEBUG")) {
				logger.setLevel(Level.DEBUG);
				logger.debug(msg);
			}

			else if (loglevel.equalsIgnoreCase("INFO")) {
				logger.setLevel(Level.INFO);
				logger.info(msg);
			}

			else if (loglevel.equalsIgnoreCase("WARN")) {
				logger.setLevel(Level.WARN);
				logger.warn(msg);
			}

			else if (loglevel.equalsIgnoreCase("ERROR")) {
				logger.setLevel(Level.ERROR);
				logger.error(msg + " " + ex);
			}
			else if(loglevel.equalsIgnoreCase("ALL")) {
				 logger.log(Level.ALL, msg + " " + ex);
			}
			else {
				logger.setLevel(Level.FATAL);
				logger.fatal(msg + " " + ex);
			}

		} catch (Exception exp) {
			logEntry(null,exp, "ERROR");

		}
	}
}
