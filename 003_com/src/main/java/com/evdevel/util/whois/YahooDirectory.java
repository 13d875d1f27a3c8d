/*
 * Searches the Yahoo! directory. buildSearchUrl clears results and returns the query URL. parse
 * scans a fetched page for encoded dir.yahoo.com links, turns each path into a readable category
 * added once to results, then takes one link from the page as the next url, or null. Results grow
 * across parse calls until the next buildSearchUrl.
 */
package com.evdevel.util.whois;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches Yahoo! Directory
 */
public class YahooDirectory extends DirectoryBase {
	/** URL prefix for Yahoo! search, append search query to this string to get full search URL */
	private static final String searchUrlPrefix = "http://search.yahoo.com/search/dir?p=";

	/** Pattern for extracting search hit URL */
	private static final String resultPattern = "<html.*href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')>(?:<span>)*\\S+\\s*(?:<span>)*\\s*&gt;";
	
	private static final String baseUrl = "http://dir.yahoo.com";

	/** Pattern for extracting category */
	private static final String categoryPattern = "http%3a//dir.yahoo.com/(.*?)\"";
	
	/** Directory name */
	private static final String directoryName = "Yahoo";
	
	public YahooDirectory(){
		setName(directoryName);
	}
	
	/* (non-Javadoc)
	 * @see DirectoryLookup#buildSearchUrl(java.lang.String)
	 */
	public String buildSearchUrl(String query) {
		// reset results
		results = null;
		query = query.replace(" ", "+");
		return searchUrlPrefix + query;
	}
	
	/* (non-Javadoc)
	 * @see DirectoryLookup#parse(java.lang.String)
	 */
	public void parse(String response) {
		Pattern p = compilePattern(categoryPattern);
		Matcher m = p.matcher(response);
		while (m.find()){
			if (results == null) {
				results = new ArrayList();
			}
			// Each path is made readable, so "Computers_and_Internet/Software" becomes "Computers
			// and Internet>Software"; contains() keeps one copy across pages, and the list stays
			// null if nothing matched.
			String category = m.group(1).trim();
			category = category.replaceAll("_", " ");
			category = category.replaceAll("/", ">");
			if (!results.contains(category)){
				results.add(category);
			}
		}
		p = compilePattern(resultPattern);
		m = p.matcher(response);
		if (m.find()) {
			url = m.group(1);
			url = url.replace("%3a", ":");
			if (!url.startsWith(baseUrl)) {
				url = baseUrl + url;
			}
		} else {
			url = null;
		}

	}

	public static void printDemo(String[] args) {
		String pattern = YahooDirectory.categoryPattern;
		
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("c:/yahoo.html")));
			String line = null;
			StringBuffer text = new StringBuffer();
			while ((line = in.readLine()) != null) {
				text.append(line + "\n");
			}
			Pattern p = compilePattern(pattern);
			Matcher m = p.matcher(text.toString());
			while (m.find()) {
				System.out.println(m.group(1));
				System.out.println("============================");
			}
			in.close();
		} catch (Exception ex) {

		}

	}

}
