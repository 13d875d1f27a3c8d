package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from Bellnet ("www.suchmaschine.com") search engine.
 */
public class RegExBellnet {
	public static final String kSEUrl = "http://www.suchmaschine.com";
	
	public static final String kEncoding = "UTF-8";

	public static final String kOmitSponsoredRegEx =
		"<html.*Spidersuchergebnisse(.*?)</html>";

	/**
	 * Group 1 is the title, group 2 the text after the first br, and group 3 the emphasized line
	 * before the paragraph.
	 */
	public static final String kRegExAWR = "\\d+\\.\\s*<a\\s+href=[^>]*?>(.*?)</a>\\s*" +
	"<br>" + "(.*?)" + "<br><em>(.*?)</em>\\s+<p>";

	public static final String kRegEx = 
		"<em>(.*?)</em>\\s+<p>";
	
	/**
	 * The greedy prefix picks the last "Weiter" link on the page.
	 */
	public static final String kNextRegEx = "<html.*HREF=\"(.*?)\">Weiter&gt;&gt;";
	
}
