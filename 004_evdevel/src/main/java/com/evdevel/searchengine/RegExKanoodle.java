/*
 * Holds the patterns for one results page, where the hit URL sits in a popup call after the title.
 */
package com.evdevel.searchengine;

public class RegExKanoodle {
	
	public static final String kSEUrl = "http://www.kanoodle.com/";
	
	public static final String kSEName = "Kanoodle";
	
	public static final String kEncoding = "UTF-8";
	
	/**
	 * Here the group order differs: group 1 is the title, group 2 the optional description, and
	 * group 3 the URL taken from the archive-viewer popup call.
	 */
	public static final String kRegExAWR = "<a\\s+class=\"results\"[^>]*?>"
		+ "\\s*(.*?)\\s*</a>(?:.*?<br>"
		+ "\\s*(.*?)\\s*<br>)?.*?JavaScript:"
		+ "\\s+pop_window[(]'http://web.archive.org/"
		+ "web/[*]/(.*?)'[)];";
	
	/**
	 * Group 1 is the URL alone, read from the same popup call.
	 */
	public static final String kRegEx = "JavaScript:"
		+ "\\s+pop_window[(]'http://web.archive.org/"
		+ "web/[*]/(.*?)'[)];";
		
	public static final String kNextRegEx = "<html.*href=\"(.*?)\">Next<a>";
		
	public static final String kNoResultsRegEx = 
		"</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
}
