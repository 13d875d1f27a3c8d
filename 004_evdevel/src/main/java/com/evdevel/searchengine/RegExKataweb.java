/*
 * Holds the hit and count patterns, name and encoding for one results page.
 */
package com.evdevel.searchengine;

public class RegExKataweb {
	//Kataweb nu este decat un alias pentru google.it
	public static final String kSEUrl = "http://www.google.it";
	
	public static final String kName = "Kataweb";
	
	/**
	 * Group 1 is the href. The lead-in accepts either an older result div or a div with
	 * attributes, and the anchor must continue with an onmousedown handler or a class attribute.
	 */
	public static final String kRegEx = "(?:(?:<div class=g>(?:<!--m-->)?\\s*).*?"
		+ "(?:<td\\s+valign=top>)*|<div class=g[^>]*?>(?:<!--m-->)?"
		+ "\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h2\\s+class=r><a\\s+href=\""
		+ "([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)";
		
	/**
	 * For "<b>1</b> - <b>10</b> of about <b>4,000</b>", group 1 is "4,000".
	 */
	public static final String kNoResultsRegEx = 
		"align=right\\s+nowrap><font\\s+size=-1>"
		+ "(?:.*?)<b>\\d+</b>\\s*-\\s*"
		+ "<b>\\d+</b>(?:.*?)<b>(.*?)</b>";
		
	public static final String kEncoding = "ISO-8859-1";
}
