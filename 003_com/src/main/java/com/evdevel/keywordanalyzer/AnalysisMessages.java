/*
 * Builds the user-facing notices shown when a page is missing its title, author, meta keywords or
 * robots value. Each of the four lookup methods returns a two-element array of strings from the
 * application's resource bundle when its argument is empty, and null otherwise, so callers can
 * treat null as nothing to report. The remaining methods ignore their message ID and return fixed
 * values.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

public class AnalysisMessages
{
	///////////////////////////////////////////////////////////////////////
	public static String[] getPlaceholder(int messageID)
	{
		// No message ID has placeholders here.
		return null;
	}

	///////////////////////////////////////////////////////////////////////
	public static java.awt.Color getDefaultColor(int messageID)
	{
		return java.awt.Color.BLACK;
	}

	///////////////////////////////////////////////////////////////////////
	public static String[] getTitleNotFoundMessages(String pageName)
	{
		// The argument must not be null, because calling length() on null throws a
		// NullPointerException; any non-empty title, even whitespace, yields null.
		String[] ret = null;

		// title is empty
		if(pageName.length() == 0)
		{
			ret = new String[2];
			ret[0] = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.title.notfound");
			ret[1] = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.title.notfound1");
		}

		return ret;
	}

	///////////////////////////////////////////////////////////////////////
	public static String[] getAuthorNotFoundMessages(String pageAuthor)
	{
		String[] ret = null;

		// author is empty
		if(pageAuthor.length() == 0)
		{
			ret = new String[2];
			ret[0] = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.meta.author.notfound");
			ret[1] = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.meta.author.notfound1");
		}

		// Returns null when the author is present, or a headline and follow-up line when it is
		// empty.
		return ret;
	}

	///////////////////////////////////////////////////////////////////////
	public static String[] getKeywordsNotFoundMessages(String pageKeywords)
	{
		String[] ret = null;

		// keywords are empty
		if(pageKeywords.length() == 0)
		{
			ret = new String[2];
			ret[0] = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.meta.kw.notfound");
			// The second line shares the key "kw.analysis.meta.notfound1" with the robots notice
			// below, while title and author each use their own second key.
			ret[1] = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.meta.notfound1");
		}

		return ret;
	}

	///////////////////////////////////////////////////////////////////////
	public static String[] getRobotsNotFoundMessages(String robots)
	{
		String[] ret = null;

		// robots is empty
		if(robots.length() == 0)
		{
			ret = new String[2];
			ret[0] = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.meta.robots.notfound");
			ret[1] = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.meta.notfound1");
		}

		return ret;
	}
}
