/*
 * Holds the settings for scraping one results page: a start URL, a name and an encoding. It also
 * has patterns that take each hit's link (with or without title and description), the next-page
 * link and the total hit count.
 */
package com.evdevel.searchengine;

public class RegExGuruji {
	
	public static final String kSEURL = "http://guruji.com";
	public static final String kName = "Guruji";
	
	public static final String kEncoding = "UTF-8";
	/**
	 * Group 1 is the value after "target=" up to the first "&amp;", group 2 the title, group 3 the
	 * optional description.
	 */
	public static final String kRegExAWR = "<div\\s+class=\"g\">\\s+<h2>\\s+<a\\s+"
		+"href=\"\\S+target=([^\"]*?)&amp;[^\"]*?\""
		+"(?:\\s+target=\"_blank\")*\\s+class=\"l\">"
		+"\\s*(.*?)\\s*</a>"
		+"(?:.*?<font size=\"\\-1\">\\s*(.*?)\\s*<br>\\s*"
		+"<span\\s+class=)?";
	/**
	 * Group 1 uses .*? instead of [^"]*?, so when no "&amp;" comes before the closing quote it can
	 * run on past that quote.
	 */
	public static final String kRegEx = "<div\\s+class=\"g\">\\s+<h2>\\s+<a\\s+"
		+"href=\"\\S+target=(.*?)&amp;[^\"]*?\""
		+"(?:\\s+target=\"_blank\")*\\s+class=\"l\">";
	public static final String kNextRegEx = "class=\"Next\"\\s+href=\"(.*?)\">Next";
	/**
	 * For "Results <b>1 - 10</b> of about <b>2,300</b>", group 1 is "2,300".
	 */
	public static final String kNoResultsRegEx = 
		"Results\\s+<b>\\d+\\s+\\-\\s+\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
	
}
