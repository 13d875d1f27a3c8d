/*
 * Describes a client's site address that result URLs are tested against, with a display color, an
 * optional regular expression and a stop flag. The constructor parses a space-separated record.
 * SetName prefixes a protocol chosen by GetProtocol. MatchesLowerCase picks a prefix test or a
 * full regex match, depending on whether a pattern is set.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.util.IntegerUtils;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientURL
{
	private String name;

	private Color color;

	private int red;

	private int green;

	private int blue;

	private Pattern pattern;

	private String urlRegEx;

	private boolean stopIfFound;

	public static class NameComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			ClientURL dv1 = (ClientURL) o1;
			ClientURL dv2 = (ClientURL) o2;
			return dv1.GetName().compareTo(dv2.GetName());
		}
	}

	public ClientURL(String name)
	{
		if (name.indexOf(" ") == -1)
		{
			this.name = name;
		}
		else
		{
			try
			{
				StringTokenizer tokens = new StringTokenizer(name, " ");
				this.name = tokens.nextToken();
				int useRegEx = 0;
				int stopIfFound = 0;

				SetColor(IntegerUtils.parseInteger(tokens.nextToken()).intValue(), IntegerUtils
						.parseInteger(tokens.nextToken()).intValue(), IntegerUtils.parseInteger(
						tokens.nextToken()).intValue());

				if (tokens.hasMoreTokens())
				{
					useRegEx = IntegerUtils.parseInteger(tokens.nextToken()).intValue();
					// The URL token is consumed even when the flag is not 1, and in that case it
					// is dropped.
					String url = tokens.nextToken();
					if (useRegEx == 1)
					{
						SetURLRegEx(url);
					}
				}

				if (tokens.hasMoreTokens())
				{
					stopIfFound = IntegerUtils.parseInteger(tokens.nextToken()).intValue();
					if (stopIfFound == 1)
					{
						SetStopIfFound(true);
					}
				}
			}
			catch (Exception e)
			{
				AbstractApplication.log(Level.INFO, "The URL \"" + name
						+ "\" could not be imported.", e);
			}
		}
	}

	public void SetName(String name)
	{
		String protocol = GetProtocol(name);

		if (name.startsWith(protocol))
		{
			this.name = name;
		}
		else
		{
			this.name = protocol + name;
		}

	}

	public String GetName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}

	public boolean HasRegEx()
	{
		if (urlRegEx == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public boolean MatchesLowerCase(String str)
	{
		if (urlRegEx == null)
		{
			String thisName = name;
			if (thisName.endsWith("/"))
			{
				thisName = thisName.substring(0, thisName.length() - 1);
			}
			if (str.startsWith(thisName))
			{
				return true;
			}
			return false;
		}
		else
		{
			Matcher matcher = pattern.matcher(str);
			if (matcher.matches())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A constant 0 is consistent with equals, since equal objects always share it.
	 */
	public int hashCode()
	{
		int hash = 0;
		return hash;
	}

	/**
	 * Compares the name, the raw color components and the regex text; the stop flag and the Color
	 * object are not compared.
	 */
	public boolean equals(Object anObject)
	{
		if (!(anObject instanceof ClientURL))
		{
			return false;
		}
		ClientURL ustring = (ClientURL) anObject;
		if (!ustring.GetName().equals(name))
		{
			return false;
		}
		if (ustring.red != red)
		{
			return false;
		}
		if (ustring.green != green)
		{
			return false;
		}
		if (ustring.blue != blue)
		{
			return false;
		}
		if (ustring.urlRegEx == null)
		{
			if (urlRegEx != null)
			{
				return false;
			}
		}
		else if (!ustring.urlRegEx.equals(urlRegEx))
		{
			return false;
		}

		return true;
	}

	public void SetURLRegEx(String urlRegEx)
	{
		if (urlRegEx != null)
		{
			pattern = Pattern.compile(urlRegEx);
		}
		else
		{
			pattern = null;
		}
		this.urlRegEx = urlRegEx;
	}

	public String GetURLRegEx()
	{
		return urlRegEx;
	}

	/**
	 * Out-of-range components make Color throw, so the color falls back to black while the raw
	 * values are still kept for equals.
	 */
	public void SetColor(int red, int green, int blue)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
		try
		{
			color = new Color(this.red, this.green, this.blue);
		}
		catch (IllegalArgumentException e)
		{
			color = new Color(0, 0, 0);
		}
	}

	public Color GetColor()
	{
		return color;
	}

	public static String GetProtocol(String address)
	{
		String defaultProtocol = "http://";
		URL url = null;
		try
		{
			url = new URL(address);
			String resultString = url.getProtocol() + "://";
			return resultString;
		}
		catch (MalformedURLException ex)
		{
			// not a full URL, fall back to the default protocol
		}

		return defaultProtocol;
	}

	public void SetStopIfFound(boolean f)
	{
		this.stopIfFound = f;
	}

	public boolean GetStopIfFound()
	{
		return stopIfFound;
	}
}
