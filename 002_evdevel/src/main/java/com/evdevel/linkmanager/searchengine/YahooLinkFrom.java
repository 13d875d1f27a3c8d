/*
 * Looks up a domain in the Yahoo directory search and parses each result page into a list of
 * category paths and a link to the next page. GetURLForDomain must be called before each new
 * domain, because it clears the categories that Parse accumulates.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YahooLinkFrom extends AbstractLinkFromDirectory
{
	private static final String kURL = "http://search.yahoo.com/search/dir?p=";
	
	private static final String kNextRegEx = 
		"<html.*href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')>(?:<span>)*\\S+\\s*(?:<span>)*\\s*&gt;";
	private static final String kCategoryRegEx = "http%3a//dir.yahoo.com/(.*?)\"";
	private static final String kName = "Yahoo";

	public YahooLinkFrom()
	{
		super();
		SetName(kName);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.AbstractLinkFromDirectory#GetURLForDomain(java.lang.String)
	 */
	public String GetURLForDomain(String aDomain)
	{
		mCategories = null;
		return kURL + aDomain;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.AbstractLinkFromDirectory#Parse(java.lang.String)
	 */
	public void Parse(String aPage)
	{
		// Each match becomes a readable path; for example, "Computers_and_Internet/Software"
		// becomes "Computers and Internet>Software". Repeats are skipped, and the list stays null
		// when nothing matches.
		Pattern p = GetPattern(kCategoryRegEx); // find the categories
		Matcher m = p.matcher(aPage);
		
		while(m.find())
		{
			if (mCategories == null)
			{
				mCategories = new ArrayList();
			}
			String cat = m.group(1).trim();
			cat = cat.replaceAll("_", " ");
			cat = cat.replaceAll("/", ">");
			if (!mCategories.contains(cat))
			{
				mCategories.add(cat);
			}
		}
		Pattern next = GetPattern(kNextRegEx);
		m = next.matcher(aPage);
		// mNext is set to null when no next link matches, so a link from an earlier page is not
		// kept.
		if (m.find())
		{
			mNext = m.group(1);
		}
		else
		{
			mNext = null;
		}
	}

	/**
	 * Prints every category match found in a page saved to a local file; any exception, including
	 * a missing file, is ignored.
	 */
	public static void main(String args[])
	{
		String regex = "http%3a//dir.yahoo.com/(.*?)\"";
        try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("c:/yahoo.html")));
			String line = null;
			StringBuffer bf = new StringBuffer();
			while ((line = br.readLine()) != null)
			{
			    bf.append(line + "\n");
			}
			
			Pattern p = YahooLinkFrom.GetPattern(regex);
			Matcher m = p.matcher(bf.toString());
			
			while(m.find())
			{
			    System.out.println(m.group(1));
			    System.out.println("============================");
			}
			
			br.close();
		} catch (Exception e)
		{
		}
	}
}
