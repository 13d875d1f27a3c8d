/*
 * Wraps FTP and SSH failures in an exception carrying a numeric code, either derived from the
 * cause or passed in directly. GetMessage turns that code into a localized text from the given
 * resource bundle.
 */
package com.evdevel.util;

import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import org.apache.commons.net.ftp.FTPConnectionClosedException;

public class FTPException extends Exception
{
	/**
	 * Stays 0 when no rule matched; neither 0 nor 2 has a constant.
	 */
	private int mExceptionCode;
	
	public static final int kConnectionRefused = 1;
	public static final int kUnknownHost = 3;
	public static final int kConnectionInvalid = 4;
	public static final int kPassiveModeRefused = 5;
	public static final int kActiveModeRefused = 6;
	public static final int kLoginRefused = 7;
	public static final int kConnectionClosed = 8;
	public static final int kTransferProblem = 9;
	public static final int kPrintWorkingDirectoryFailed = 10;
	public static final int kChangeWorkingDirectoryFailed = 11;
	public static final int kListFilesFailed = 12;

	public FTPException(int code)
	{
		mExceptionCode = code;
	}
	
	/**
	 * Order matters: UnknownHostException, FTPConnectionClosedException and ConnectException are
	 * all IOExceptions, so they are tested before the general IOException case. A JSchException is
	 * classified by words in its message, and anything else keeps code 0. Codes 1, 5, 6 and 10 to
	 * 12 come only from the int constructor.
	 */
	public FTPException(Throwable throwable)
	{
		super(throwable);
		
		if (throwable instanceof UnknownHostException)
		{
			mExceptionCode = kUnknownHost;
		}
		else if(throwable instanceof FTPConnectionClosedException)
		{
			mExceptionCode = kConnectionClosed;
		}
		else if (throwable instanceof ConnectException)
		{
			mExceptionCode = kConnectionInvalid;
		}
		else if(throwable instanceof IOException)
		{
			mExceptionCode = kTransferProblem;
		}
		else if(throwable instanceof JSchException)
		{
			String msg = throwable.getMessage();
			
			if (msg.contains("Auth"))
			{
				mExceptionCode = kLoginRefused;
			}
			else if (msg.contains("UnknownHost"))
			{
				mExceptionCode = kUnknownHost;
			}
			else if (msg.contains("ConnectException"))
			{
				mExceptionCode = kConnectionInvalid;
			}
		}
	}
	
	public int GetExceptionCode()
	{
		return mExceptionCode;
	}
	
	/**
	 * A known code gives its localized message. Otherwise it returns the cause's own message, or
	 * the "unknown.exception" text when there is no cause.
	 */
	public String GetMessage(ResourceBundle resources)
	{
		String msgKey = null;
		
		switch (mExceptionCode)
		{
			case kTransferProblem:
				msgKey = "ftpbrowser.error.message.transfer.problem";
				break;
			
			case kConnectionRefused:
				msgKey = "ftpbrowser.error.message.connection.refused";
				break;
				
			case kUnknownHost:
				msgKey = "ftpbrowser.error.message.unknown.host";
				break;
				
			case kConnectionInvalid:
				msgKey = "ftpbrowser.error.message.connection.invalid";
				break;
				
			case kPassiveModeRefused:
				msgKey = "ftpbrowser.error.message.passive.mode.refused";
				break;
				
			case kActiveModeRefused:
				msgKey = "ftpbrowser.error.message.active.mode.refused";
				break;
				
			case kLoginRefused:
				msgKey = "ftpbrowser.error.message.login.refused";
				break;
				
			case kConnectionClosed:
				msgKey = "ftpbrowser.error.message.connection.closed";
				break;
				
			case kPrintWorkingDirectoryFailed:
				msgKey = "ftpbrowser.error.message.print.working.directory.failed";
				break;
				
			case kChangeWorkingDirectoryFailed:
				msgKey = "ftpbrowser.error.message.change.working.directory.failed";
				break;
				
			case kListFilesFailed:
				msgKey = "ftpbrowser.error.message.list.files.failed";
				break;
		}
		
		if (msgKey != null)
		{
			return LocalizedStrings.getString(resources, msgKey);
		}
		
		if (getCause() == null)
		{
			return LocalizedStrings.getString(resources, "unknown.exception");
		}
		
		return getCause().getMessage();
	}
}
