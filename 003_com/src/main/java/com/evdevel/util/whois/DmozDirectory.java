/*
 * Searches DMOZ in two steps. buildSearchUrl clears results and returns the query URL; parse then
 * reads a fetched page, adds each category name found after the "Open Directory Categories"
 * heading, and sets url to the page's "more..." link or null. Since only buildSearchUrl clears
 * results, parsing the page at getUrl appends more categories to the same list.
 */
package com.evdevel.util.whois;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches DMOZ
 */
public class DmozDirectory extends DirectoryBase {
	/** Pattern for extracting category */
	private static final String categoryPattern = "<li>\\s*<a\\s+href=\"[^\"]*?\">(?:<strong>)*(.*?)(?:</strong>)*</a>";
	
	private static final String searchBase = "http://search.dmoz.org/";

	/** URL prefix for DMOZ search, append search query to this string to get full search URL */
	private static final String searchUrlPrefix = searchBase + "search?start=0&type=more&all=no&q=";
	
	/** Pattern for extracting more categories */
	private static final String moreLinkPattern = "<body.*href=\"([^\"]*?)\">more\\.\\.\\.</a>";

	/** Directory name */
	private static final String directoryName = "DMOZ";

	private static final String categoryBlockPattern = "Open Directory Categories(.*?)</html>";
	
	
	public DmozDirectory(){
		setName(directoryName);
	}
	
	/* (non-Javadoc)
	 * @see DirectoryLookup#parse(java.lang.String)
	 */
	public void parse(String response) {
		Pattern p = compilePattern(categoryBlockPattern);
		
		Matcher m = p.matcher(response);
		
		String block = null;
		// Without the category block the page is not read further: url is cleared and results keep
		// whatever earlier pages added, possibly null.
		if (m.find()){
			block = m.group(1);
		} else {
			url = null;
			return;
		}
				
		p = compilePattern(categoryPattern);
		
		m = p.matcher(block);
		while (m.find()){
			// The list is created only when a category matches, so getResults stays null if no
			// page yielded one; contains() drops names repeated across pages.
			if (results == null) {
				results = new ArrayList();
			}
			String category = m.group(1).trim();
			if (!results.contains(category)){
				results.add(category);
			}
		}
		// The greedy ".*" after "<body" makes this find the last "more..." link on the page, and
		// its href is read as relative to searchBase.
		p = compilePattern(moreLinkPattern);
		m = p.matcher(response);
		if (m.find()) {
			url = searchBase + m.group(1);
		} else {
			url = null;
		}
	
		
	}

	/* (non-Javadoc)
	 * @see DirectoryLookup#buildSearchUrl(java.lang.String)
	 */
	public String buildSearchUrl(String query) {
		// reset results
		results = null;
		// Only spaces are changed, so "web hosting" becomes "web+hosting"; other characters go
		// into the URL as given.
		query = query.replace(" ", "+");
		return searchUrlPrefix + query;
	}
	public static void printDemo(String[] args){
		String pattern = DmozDirectory.categoryBlockPattern;
		try {
        	BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("c:/dmoz.txt")));
        	String line = null;
        	StringBuffer dmoz = new StringBuffer();
        	while ((line = in.readLine()) != null){
        		dmoz.append(line+"\n");
        	}
        	Pattern p = compilePattern(pattern);
        	Matcher m = p.matcher(dmoz.toString());
        	while (m.find()){
        		System.out.println(m.group(1));
        		System.out.println("============================");
        	}
        	in.close();
        }
        catch (Exception ex){
        	
        }

	}
}
