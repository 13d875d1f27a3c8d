/*
 * Fetches completions for a query over HTTP and turns the reply into Suggestion objects. suggest
 * builds the request URL, reads the whole reply into one string and hands it to parseSuggestions.
 * parseSuggestions cuts the bracketed result list out with resultPattern and walks its items with
 * itemPattern, and parseCount turns each item's count text into a number. The ordered flag picks
 * the collection: a TreeSet sorted by descending count, or an ArrayList in reply order. Failures
 * are reported through the SuggestionLogger instead of being thrown.
 */
package com.evdevel.util.suggestions;

import com.evdevel.util.HttpAuthHandler;
import com.evdevel.util.HttpUtil;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.methods.GetMethod;

//----------------------------------------------------------------------------------

public class SuggestionFetcher
{
	private HttpAuthHandler settings;
	private String encoding;

	private class SuggestionComparator implements Comparator
	{
		public int compareSuggestions(Suggestion s1, Suggestion s2)
		{
			// Higher counts come first; a tie returns 1, so no two items ever compare equal, and a
			// TreeSet keeps every item with ties placed after those already present.
			return (s1.getCount() > s2.getCount()) ? -1 : 1;
		}
		public int compare(Object o1, Object o2)
		{
			return compareSuggestions((Suggestion)o1, (Suggestion)o2);
		}
	}
	
	//----------------------------------------------------------------------------------
	
	private SuggestionLogger logger;
	
	//----------------------------------------------------------------------------------
	
	public SuggestionFetcher(HttpAuthHandler settings, String encoding, SuggestionLogger logger)
	{
		this.settings = settings;
		this.encoding = encoding;
		this.logger = logger;
	}
	
	//----------------------------------------------------------------------------------
	
	public Collection suggest(String query, boolean ordered)
	{
		Collection questions = null;
		if (ordered)
			questions = new TreeSet(new SuggestionComparator());
		else
			questions = new ArrayList();
		
		// A null or blank query returns the empty collection without any network call.
		if (query == null)
			return questions;

		query = query.trim();
		if (query.length() == 0)
			return questions;
		
		try
		{
			String queryUrlBase = "http://www.google.com/complete/search?hl=en&js=true&qu=";
			// An unknown encoding name throws here and ends in the catch below, leaving the empty
			// collection.
			String queryUrl = queryUrlBase + URLEncoder.encode(query, encoding);
			logger.logInfo("search URL = " + queryUrl);
			
			URL url = new URL(queryUrl);
			BufferedReader reader = HttpUtil.fetchReaderWithMethod(url, 5000, 1, encoding,
					settings, null, new GetMethod(url.toString()));
			// read the whole response
			StringBuilder sb = new StringBuilder();
			String line = null;
			
			// Lines are joined with no separator, so line breaks vanish before matching.
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
			}
			reader.close();
			// If anything above throws, questions keeps the empty collection made at the start.
			questions = parseSuggestions(sb.toString(), ordered);
		}
		catch (Exception e)
		{
			logger.logError("Cannot get suggestions from Google for:" + query, e);
		}
		return questions;
	}
	
	//----------------------------------------------------------------------------------
	
    public static final String resultPattern = "[^\\[]*?\\[[^\\[]*?\\[(.*?)\\][^\\]]*?\\]\\)";
    /**
     * Group 2 is the empty group "()", so the count text for every item is empty and parseCount
     * returns 0 for it.
     */
    public static final String itemPattern = "\\[\"(.*?)\"[^\\]]*?()\\]";

	private Collection parseSuggestions(String xml, boolean ordered)
	{
		// Non-breaking space entities become plain spaces before matching.
		xml = xml.replaceAll("&nbsp;", " ");
		
		Collection suggestions = null;
		if (ordered)
			suggestions = new TreeSet(new SuggestionComparator());
		else
			suggestions = new ArrayList();
		
		// For `x(["q",[["a"],["b"]]])` the lazy groups skip to the second '[' and capture
		// `["a"],["b"]`, stopping at the "]])" that ends the list.
		Pattern pattern = Pattern.compile(resultPattern, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(xml);
		
		String result = null;
		if (matcher.find())
		{
			result = matcher.group(1);
		}
		// A reply that does not match yields an empty collection.
		if (result == null)
			return suggestions;
		
		pattern = Pattern.compile(itemPattern);
		matcher = pattern.matcher(result);
		
		while (matcher.find())
		{
			String word = matcher.group(1);
			String countS = matcher.group(2);
			word = word.trim();
			countS = countS.trim();
			suggestions.add(new Suggestion(word, parseCount(countS)));
		}
		return suggestions;
	}

	//----------------------------------------------------------------------------------
	
	private long parseCount(String countString)
	{
		// Keeps only the digits before the first space, so "1,234 results" gives 1234; no digits,
		// or more than fit in a long, make parseLong throw and the result is 0.
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < countString.length(); i++)
		{
			char ch = countString.charAt(i);
			if (ch == ' ') // stop at the first white space
				break;
			if (ch >= '0' && ch <= '9')
				result.append(ch);
		}

		try
		{
			return Long.parseLong(result.toString());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	//----------------------------------------------------------------------------------
	
	public static void main(String[] args)
	{
	}

	//----------------------------------------------------------------------------------
	
}
