/*
 * Holds a host, an encoding, a hit pattern and a next-page pattern for one results page.
 */
package com.evdevel.searchengine;

public class RegExJubii {
	public static final String kSEURL = "http://www.google.com";
	public static final String kEncoding = "UTF-8";
	
	/**
	 * Group 1 is the href and group 2 the rest of that anchor's attributes. The lead-in accepts
	 * either a table cell or a result div with an optional marker, span or link tag.
	 */
	public static final String kRegEx = "(?:<td\\s+valign=top>|"
		+ "<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*"
		+ "<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+([^>]*?)>";
		
	public static final String kNextRegEx = "<td\\s+nowrap\\s+class=b><a\\s+"
		+ "href=\"(.*?)\"><span><b>N[^<]*?ste";
		
}
