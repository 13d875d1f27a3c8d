/*
 * Checked exception that carries a message together with one of the numeric status codes declared
 * below, which are read back through GetStatus().
 */
package com.evdevel.awrserver.server;

public class ServerServiceException extends Exception
{
	/**
	 * The codes start at 1, so a status of 0 matches none of the named values.
	 */
	public static final int kCannotRunServiceControl     = 1;
	public static final int kCannotGetServiceStatus      = 2;
	public static final int kCannotCheckServiceStatus    = 3;
	public static final int kServiceNotStopped           = 4;
	public static final int kServiceNotRunning           = 5;
	public static final int kCannotStartService          = 6;
	public static final int kCannotStopService           = 7;

	
	private int mStatus;
	
	public ServerServiceException(String msg, int status)
	{
		super(msg);
		mStatus = status;
	}
	
	public int GetStatus()
	{
		return mStatus;
	}
}
