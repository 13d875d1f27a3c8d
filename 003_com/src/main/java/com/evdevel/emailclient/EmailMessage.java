/*
 * Holds one mail message as header lines and body lines, plus the fields read from those headers.
 * The String[] constructor splits raw lines at the first empty line, joins folded header lines,
 * and copies To, From, Subject, Date, Cc and Message-ID into fields. Setting the date also fills
 * julianDay and timeSeconds, which MessageComparator and MessageTable use for date order and
 * display. getBody returns stored lines, or fetches the body through EmailStore when none are
 * held. getSize falls back to counting line lengths when no size was set.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.util.JulianDay;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;

public class EmailMessage
{
	/**
	 * Stays null until getBoundary finds a boundary parameter. It keeps its last value when a
	 * later call finds none.
	 */
	protected String	boundary;

	protected boolean	downloaded	= false;

	protected boolean	recent		= false;

	protected boolean	read		= false;

	protected String	from		= "";

	protected String	to			= "";

	protected String	subject		= "";

	protected String	dateString	= "";

	protected String	cc			= "";

	protected String	priority	= "";

	protected String[]	headers;

	protected String[]	bodyLines;
	
	protected String uid;
	
	/**
	 * Both this and timeSeconds stay -1 until a Date header parses with one of DATE_FORMATS or
	 * their setters are called.
	 */
	private int julianDay = -1;
	
	private int timeSeconds = -1;
	
	protected String messageId;

	/**
	 * Stays -1 until setIndex is called; getId falls back to this value when there is no message
	 * id.
	 */
	private int index = -1;

	protected int size = -1;

	/**
	 * Column class for MessageTableModel and the key for MessageTable's cell renderer, so every
	 * column is drawn by that one renderer.
	 */
	public static final Class messageClass = new EmailMessage().getClass();

	/**
	 * Tried in order; the second pattern accepts dates without a leading weekday.
	 */
	public static final String[] DATE_FORMATS = {"E, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z"};
	
	private boolean movable = true;
	
	public EmailMessage()
	{
		boundary = null;
	}

	public EmailMessage(String[] aMessage)
	{
		Vector headersVector = new Vector();
		Vector bodyVector = new Vector();
		final String[] dummyArray = new String[] {};
		boolean flag = false;
		for (int i = 0; i < aMessage.length; i++)
		{
			// The first empty line ends the headers and is itself dropped; any later empty lines
			// are kept in the body.
			if (!flag && aMessage[i].equals(""))
				flag = true;
			else if (flag)
				bodyVector.add(aMessage[i]);
			else
				headersVector.add(aMessage[i]);
		}	
		Vector finalHeadersVector = new Vector();
		// unfold headers: a line starting with whitespace continues the previous header
		for (int i = 0; i < headersVector.size(); i++)
		{
			// A line starting with whitespace is appended to the previous header with one space,
			// e.g. "Subject: a" followed by "  b" becomes "Subject: a b". A first line starting
			// with whitespace is kept as its own header, since nothing precedes it.
			if (((String) headersVector.get(i)).matches("^\\s.+") && i > 0)
			{
				// replace the last item with the concatenated string at the same index
				finalHeadersVector.setElementAt((String) finalHeadersVector.get(finalHeadersVector.size() - 1) + " " + ((String) headersVector.get(i)).trim(), finalHeadersVector.size() - 1);
			}
			else
				finalHeadersVector.add(headersVector.get(i));
		}
		setHeaders((String[])finalHeadersVector.toArray(dummyArray));
		setBody((String[])bodyVector.toArray(dummyArray));
		// Prefixes match case-insensitively, and a later header of the same kind overwrites an
		// earlier one.
		for (int i = 0; i < headers.length; i++)
		{
			String aString = headers[i];
			if (aString.toUpperCase().startsWith("TO:"))
			{
				setTo(aString.substring(3).trim());
			}
			if (aString.toUpperCase().startsWith("FROM:"))
			{
				setFrom(aString.substring(5).trim());
			}
			if (aString.toUpperCase().startsWith("SUBJECT:"))
			{
				setSubject(aString.substring(8).trim());
			}
			if (aString.toUpperCase().startsWith("DATE:"))
			{
				setDateString(aString.substring(5).trim());
			}
			if (aString.toUpperCase().startsWith("CC:"))
			{
				setCc(aString.substring(3).trim());
			}
			if (aString.toUpperCase().startsWith("MESSAGE-ID:"))
			{
				String messageId = "";
				// For "Message-ID: <abc@x>" the '<' sits at 12 and '>' is the last character, so
				// only abc@x is kept. Otherwise the text after the 11-character prefix is used as
				// it stands.
				if (aString.indexOf("<") > 11 && aString.indexOf(">") == aString.length() - 1)
					messageId = aString.substring(aString.indexOf("<") + 1, aString.indexOf(">"));
				else
					messageId = aString.substring(11).trim();
				setMessageId(messageId);
			}
		}	

	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}
	
	/**
	 * Unlike the constructor, this match is case-sensitive and the first matching header wins;
	 * returns null when none matches.
	 */
	public String getHeader(String name)
	{
		for (int i = 0; i < headers.length; i++)
		{
			if (headers[i].startsWith(name + ":"))
			{
				return headers[i].substring(name.length() + 1).trim();
			}
		}
		return null;
	}

	public String getFrom()
	{
		return from;
	}

	public void setFrom(String aFrom)
	{
		from = aFrom;
	}

	public String getTo()
	{
		return to;
	}

	public void setTo(String aTo)
	{
		to = aTo;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String aSubject)
	{
		// A null or empty subject passed here is stored as "<Empty>".
		if (aSubject == null || aSubject.length() == 0)
			subject = "<Empty>";
		else
			subject = aSubject;
	}

	/**
	 * Falls back to the index as text, so a message with no id and no index yields "-1", which
	 * getBody treats as a message whose lines are held locally.
	 */
	public String getId()
	{
		if(messageId == null)
			return getIndex() + "";
		return messageId;
	}
	
	public void setMessageId(String aMessageId)
	{
		messageId = aMessageId;
	}
	
	public String getDateString()
	{
		return dateString;
	}

	public void setDateString(String aDate)
	{
		dateString = aDate;
		parseDateString(aDate);
	}

	/**
	 * On the first format that parses, julianDay gets the day number and timeSeconds the local
	 * time of day in seconds, e.g. 13:04:05 gives 5 + 4*60 + 13*3600 = 47045. Any Throwable from
	 * one format moves on to the next. If none parse, both fields keep their previous values and
	 * the string is only logged.
	 */
	private void parseDateString(String s)
	{
		Date date = null;
		boolean success = false;
		for (int i = 0; i < DATE_FORMATS.length; i++)
		{
			String format = DATE_FORMATS[i];
			try
			{
				date = new SimpleDateFormat(format, Locale.ENGLISH).parse(s);
				julianDay = new JulianDay(date).GetJulianDay();
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(date);			
				int tempHours = calendar.get(Calendar.HOUR_OF_DAY);			
				int tempMin = calendar.get(Calendar.MINUTE);			
				int tempSec = calendar.get(Calendar.SECOND);
				timeSeconds = tempSec + tempMin * 60 + tempHours * 3600;
				success = true;
			}
			catch (Throwable t)
			{
				// keep trying until we have tried all formats
			}
			if(success)
				break;
			
		}
		if(! success)
		{
			// could not parse the date string
			AbstractApplication.log(Level.INFO, "Could not parse mail server date =[" + s + "]");
		}
	}

	public String getBoundary()
	{
		// parses boundary from headers
		for (int i = 0; i < headers.length; i++)
		{
			String header = headers[i].trim();
			int start = header.indexOf("boundary=\"");
			// A trimmed line that begins with boundary=" counts, as does a Content-Type line
			// containing it. The value runs from just after the 10-character boundary=" to the
			// next double quote, and the last matching header wins.
			if (start == 0 || (start > 0 && header.toUpperCase().startsWith("CONTENT-TYPE:")))
			{
				// Takes the text between the double quotes that follow boundary=.
				boundary = header.substring(start + 10, header.indexOf('\"', start + 10));
			}
		}
		return boundary;
	}

	public String[] getHeaders()
	{
		return headers;
	}

	public void setHeaders(final String[] aHeaders)
	{
		headers = aHeaders;
	}

	/**
	 * A message with id "-1", and any message already holding body lines, returns those lines.
	 * Otherwise the body is fetched from aFolder through EmailStore as one string, wrapped in a
	 * one-element array. A null folder with no stored lines throws.
	 */
	public String[] getBody(MailFolder aFolder)
	{
		if (getId().equals("-1")) //$NON-NLS-1$
		{
			return bodyLines;
		}
		if (aFolder == null && bodyLines == null)
			throw new RuntimeException("This is not a newly received email");
		if (bodyLines != null)
		{
			return bodyLines;
		}
		else
		{
			String theBody = EmailStore.fetchBody(aFolder, this);
			return new String[] { theBody };
		}
	}

	public void setBody(String[] aBody)
	{
		bodyLines = aBody;
	}

	public boolean isSigned()
	{
		return false;
	}

	public String getUid()
	{
		return uid;
	}

	public void setUid(String aUid)
	{
		uid = aUid;
	}

	/**
	 * -1 marks an unset size, so the size is derived from the stored lines instead.
	 */
	public int getSize()
	{
		if (size == -1)	return computeSize();
		return size;		
	}

	public void setSize(int aSize)
	{
		size = aSize;
	}

	/**
	 * Counts two line-ending characters per line, plus two for the blank separator when headers
	 * exist. For example, header "A: b" and body "hi" give (2+2) + 2 + (4+2) = 10. With neither
	 * headers nor body, the stored size is returned unchanged.
	 */
	private int computeSize()
	{
		int messageSize = 0;
		int messageSizeIncludingBlankLines = 0;
		if (size > 0)
		{
			messageSize = size;
		}
		else
		{
			if (headers == null && bodyLines == null)
			{
				messageSize = size;
			}
			else
			{
				if (bodyLines != null)
				{
					for (int i = 0; i < bodyLines.length; i++)
					{
						messageSize += bodyLines[i].length() + 2; // +2 for carriage return/line feed
					}
				}
				if (headers != null)
				{
					messageSize += 2; // for the blank line between headers and body
					for (int i = 0; i < headers.length; i++)
					{
						messageSize += headers[i].length() + 2; // +2 for carriage return/line feed
					}
				}
			}
		}
		return messageSize;
	}

	public void setRecent(boolean aValue)
	{
		recent = aValue;
	}

	public boolean isRecent()
	{
		return recent;
	}

	public void setDownloaded(boolean aValue)
	{
		downloaded = aValue;
	}

	public boolean isDownloaded()
	{
		return downloaded;
	}

	public boolean isRead()
	{
		return read;
	}

	public void setRead(boolean aValue)
	{
		read = aValue;
	}

	public String getCc()
	{
		return cc;
	}

	public void setCc(String aCc)
	{
		cc = aCc;
	}

	public String getPriority()
	{
		return priority;
	}

	public void setPriority(String aPriority)
	{
		priority = aPriority;
	}

	/**
	 * Headers come first, then the body, with no blank line between them; both arrays must be
	 * non-null.
	 */
	public String[] getAllLines()
	{
		String[] lines = new String[headers.length + bodyLines.length];
		for (int i = 0; i < headers.length; i++)
			lines[i] = headers[i];
		for (int i = 0; i < bodyLines.length; i++)
			lines[headers.length + i] = bodyLines[i];
		return lines;
	}
	
	public int getJulianDay(){
		return julianDay;		
	}	
	
	public int getTimeSeconds(){
		return timeSeconds;
	}
	
	public void setJulianDay(int aJulianDay){
		julianDay = aJulianDay;
	}
	public void setTimeSeconds(int aTimeSeconds){
		timeSeconds = aTimeSeconds;
	}

	public boolean isMovable() {
		return movable;
	}

	/**
	 * Nothing here sets movable back to true, so a fixed message stays fixed;
	 * MessageTable.HasAnyMovableEmailsSelected reads this flag.
	 */
	public void makeFixed() {
		movable = false;
	}
}
