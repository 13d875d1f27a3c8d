/*
 * Checked exception for server XML configuration problems. It carries a message and a numeric
 * status that names a missing element, an invalid value, an invalid IP filter rule or a failed
 * update of the configuration file.
 */
package com.evdevel.awrserver.server;

public class ServerXmlConfigException extends Exception
{
	/**
	 * Unlike the codes in ServerServiceException, these start at 0, so kXmlRootElemMissing is also
	 * the value an int holds by default.
	 */
	public static final int kXmlRootElemMissing          =  0;
	public static final int kXmlHostElemMissing          =  1;
	public static final int kXmlPortElemMissing          =  2;
	public static final int kXmlLogFileLevelElemMissing  =  3;
	public static final int kXmlLogLevelElemMissing      =  4;
	public static final int kXmlHostInvalid              =  5;
	public static final int kXmlPortInvalid              =  6;
	public static final int kXmlLogFileLevelInvalid      =  7;
	public static final int kXmlLogLevelInvalid          =  8;
	public static final int kXmlInvalid                  =  9;
	public static final int kXmlInvalidIpFilterRule      = 10;
	public static final int kXmlInvalidIpFilterRuleIdx   = 11;
	public static final int kCantUpdateConfigurationFile = 12;
	
	private int mStatus;
	
	public ServerXmlConfigException(String msg, int status)
	{
		super(msg);
		mStatus = status;
	}
	
	public int GetStatus()
	{
		return mStatus;
	}
}
