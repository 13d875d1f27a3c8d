package com.evdevel.util.suggestions;

import java.util.logging.Level;

//----------------------------------------------------------------------------------

public interface SuggestionLogger
{
	/**
	 * Use this method to log informational messages.
	 * 
	 * @param msg
	 */
	public void logInfo(String msg);

    public void logWarning(String msg);	

	public void logMessage(String msg);	

	public void logError(String msg, Throwable t);

	/**
	 * Generic form taking an explicit level and an optional cause.
	 */
	public void log(Level level, String msg, Throwable t);
}
