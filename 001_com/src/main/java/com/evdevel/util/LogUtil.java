/*
 * Logs one message id with one parameter through a logger and attaches the logger's own resource
 * bundle, so handlers can localize the id.
 */
package com.evdevel.util;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogUtil
{

	public static void log(Logger logger, Level level, 
						   String msgId, Object object, Throwable thrown)
	{

		LogRecord record = new LogRecord(level, msgId);

		record.setThrown(thrown);
		// The single object becomes parameter {0} of the localized message.
		record.setParameters(new Object[]
		{
			object
		});
		// use the logger's resource bundle for the message id
		record.setResourceBundleName(logger.getResourceBundleName());
		record.setResourceBundle(logger.getResourceBundle());
		record.setLoggerName(logger.getName());

		logger.log(record);
	}
}
