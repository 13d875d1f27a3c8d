/*
 * Forwards messages to one static Logger set through setLogger. Until a logger is set, every log
 * call is silently dropped.
 */
package com.evdevel.util;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ApplicationLogger {

    private static Logger logger;

    public static void setLogger(Logger l) {
        logger = l;
    }
    
    public static void log(Level level, String msg, Object param1, Throwable thrown) {
        if (logger == null) {
            return;
        }
        LogRecord record = new LogRecord(level, msg);
        record.setThrown(thrown);
        record.setParameters(new Object[] { param1 });
        // Copies the logger's bundle and name so that a localized message key and its single
        // parameter resolve as if they were logged through that logger directly.
        record.setResourceBundleName(logger.getResourceBundleName());
        record.setResourceBundle(logger.getResourceBundle());
        record.setLoggerName(logger.getName());
        logger.log(record);
    }
    
}
