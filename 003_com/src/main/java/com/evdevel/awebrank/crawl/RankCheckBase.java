/*
 * Base for rank checks. It keeps an index, an active flag, a free-form status text and a state
 * byte that subclasses drive through the STATE_* values. It also builds a failure report from the
 * subclass's response code and error message. Lifecycle, pause handling and engine lookup are left
 * to subclasses through the abstract methods.
 */
package com.evdevel.awebrank.crawl;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.marker.Tagged;
import com.evdevel.util.LocalizedStrings;

import org.apache.commons.httpclient.HttpStatus;

/**
 * Represents abstract type of various checks done.
 *
 */
abstract public class RankCheckBase implements Tagged
{
	/**
	 * Resolved once when the class loads, so every report uses the same prefix text.
	 */
	private static final String PROGRESS_REPORT_FAIL = LocalizedStrings.format(Application.getResourceBundle(), "progress.report.fail");
	
	private int index;
	protected boolean active;
	
	/**
	 * Values for state; subclasses decide which transitions they allow.
	 */
	protected static final byte STATE_NEW = 0;
	protected static final byte STATE_READY = 1;
	protected static final byte STATE_SUCCEEDED = 2;
	protected static final byte STATE_SLEEPING = 3;
	protected static final byte STATE_RUNNING = 4;
	protected static final byte STATE_FAILED = 5;
	protected static final byte STATE_PAUSED = 6;
	protected static final byte STATE_DONE = 7;

	/**
	 * Starts at 0, which equals STATE_NEW, until a subclass sets it.
	 */
	protected byte state;

	/**
	 * Creates new check job.
	 * 
	 */
	public RankCheckBase(int index)
	{
		this.index = index;
	}
	
	public RankCheckBase()
	{
	
	}
	
	/**
	 * @return The index of the rank check.
	 */
	public int getIndex()
	{
		return index;
	}
	
	/**
	 * @return <code>true</code> if the check is still in its initial state
	 */
	public boolean isNew()
	{
		return (state == STATE_NEW);
	}
	
	/**
	 * Marks task as ready for submitting.
	 */
	public void markReady()
	{
		state = STATE_READY;
	}
	
	/**
	 * Sets whether the task is active.
	 * 
	 * @param active
	 *            set to <code>true</code> to make the rank job active.
	 */
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	/**
	 * @see #setActive(boolean)
	 */
	public boolean isActive()
	{
		return active;
	}
	
	public abstract ISearchEngine getSearchEngine();
	
	public abstract String getEngineName();
	
	public String getStatusReport()
	{
		// Returns null unless isSucceeded is true.
		if(!isSucceeded()) return null;
		
		StringBuffer br = new StringBuffer();
		br.append(PROGRESS_REPORT_FAIL);
		int code = getResponseCode();

		// For codes of 400 and above, the report adds the code and a text. The text is the stored
		// error message if there is one, else the standard HTTP reason phrase, else a localized
		// generic message. For example, 404 with no message gives "<prefix> 404 - Not Found".
		if(code >= 400)
		{
			String err = getErrorMessage() != null
				? getErrorMessage()
				: HttpStatus.getStatusText(code);
			if (err == null)
			    err = LocalizedStrings.format(Application.getResourceBundle(), "se.response.code");
			br.append(" ");
			br.append(code);
			br.append(" - ");
			br.append(err);
		}
		else
		{
			// Below 400, only a non-empty error message is appended after the prefix.
			String err = getErrorMessage();
			if(err != null && err.length() > 0)
			{
				br.append(" ");
				br.append(err);
			}
		}

		return br.toString();
	}

	public String getStatusText()
	{
		return statusText;
	}

	public void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}

	public abstract boolean isFinished();
	
	public abstract String getRankName();

	public abstract void reset();

	public abstract boolean isSucceeded();

	public abstract void setPaused(boolean pause);

	public abstract boolean isPaused();

	public abstract int getResponseCode();

	public abstract void setResponseCode(int responseCode);

	public abstract void setErrorMessage(String message);

	public abstract String getErrorMessage();

	private String statusText;

}
