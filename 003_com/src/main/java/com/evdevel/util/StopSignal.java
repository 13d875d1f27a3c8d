package com.evdevel.util;

/**
 * Represents an entity that can request to stop some operation. 
 */
public interface StopSignal
{
	/**
	 * Indicates if the client for this interface wants you to
	 * stop the current operation.
	 * 
	 * @return true if the client wants you to stop this operation
	 */
	boolean isStopRequested();
}
