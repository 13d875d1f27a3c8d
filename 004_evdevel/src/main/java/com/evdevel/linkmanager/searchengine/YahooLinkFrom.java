/*
 * Scrapes a directory search page for one domain. GetURLForDomain builds the query URL and clears
 * the category list. Parse then collects the category paths linked from the page and the link to
 * the next page. Categories build up in the inherited mCategories over repeated Parse calls until
 * the next GetURLForDomain call, so the URL must be built before each new domain's pages are
 * parsed.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class YahooLinkFrom extends AbstractLinkFromDirectory
{
	private final static String kURL = "http://search.yahoo.com/search/dir?p=";
	private final static String kNextRegEx = "<html.*href\\s*=\\s*(?:\"|')*(?:http://" +
			"\\S+[.](?:yahoo)[.]" +
			"\\S+?(?:[*]-|/[?]|/[*][*]))*" +
			"(?:\\S+/[*])*(.*?)(?:\"|')>(?:<span>)*\\S+\\s*(?:<span>)*\\s*&gt;";
	private final static String kCategoryRegEx = "http%3a//dir.yahoo.com/(.*?)\"";
	private final static String kName = "Yahoo";

	public YahooLinkFrom()
	{
		super();
		SetName(kName);
	}

	public String GetURLForDomain(String domain)
	{
		// Clearing here lets Parse start a fresh list for the new domain; it stays null if no page
		// yields a category.
		mCategories = null;
		return new StringBuffer().append(kURL).append(domain).toString();
	}

	public void Parse(String resource)
	{
		Matcher matcher = GetPattern(kCategoryRegEx).matcher(resource);
		while (matcher.find())
		{
			if (mCategories == null)
			{
				mCategories = new ArrayList();
			}
			String category = matcher.group(1).trim();
			// For example, a captured "Computers_and_Internet/Software" becomes "Computers and
			// Internet>Software", and the contains check below skips repeats.
			category = category.replaceAll("_", " ").replaceAll("/", ">");

			if (!mCategories.contains(category))
			{
				mCategories.add(category);
			}
		}

		Matcher nextMatcher = GetPattern(kNextRegEx).matcher(resource);
		if (nextMatcher.find())
		{
			mNext = nextMatcher.group(1);
		}
		else
		{
			// Null marks that no next-page link matched.
			mNext = null;
		}
	}

	/**
	 * Reads a saved page line by line and prints each raw captured category path, without the
	 * rewriting that Parse applies.
	 */
	public static void main(String[] args)
	{
		String categoryPattern = "http%3a//dir.yahoo.com/(.*?)\"";
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("c:/yahoo.html")));
			String line = null;
			StringBuffer buffer = new StringBuffer();
			while ((line = reader.readLine()) != null)
			{
				buffer.append(new StringBuffer().append(line).append("\n").toString());
			}
			Matcher matcher = GetPattern(categoryPattern).matcher(buffer.toString());
			while (matcher.find())
			{
				System.out.println(matcher.group(1));
				System.out.println("============================");
			}
			reader.close();
		}
		catch (Exception e)
		{
		}
	}
}
