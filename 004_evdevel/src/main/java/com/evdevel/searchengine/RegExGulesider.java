/*
 * Holds the settings for scraping one results page: a start URL, the page encoding and a display
 * name. It also holds patterns for each hit's link, title and description, for the next-page link
 * and for the hit count.
 */
package com.evdevel.searchengine;

public class RegExGulesider {
	public static final String kSEUrl = "http://www.kvasir.no";
	/**
	 * Group 1 is the link after any run of tracking-redirect prefixes, group 2 the title, and
	 * group 3 the optional description, searched only up to the next list-item heading.
	 */
	public static final String kRegExUrlTitleDescription = "<li>\\s*<h3>\\s*<a\\s+"
			+"class=\"noClick\"\\s+href=\""
			+"(?:http://\\S+[.](?:kvasir|espotting|sol|tradedoubler)[.]\\S+?"
			+"(?:/n/|[?]url=http%3a%2f%2f|http://))*"
			+"([^\"]*?)\"\\s*>"
			+"(.*?)</a>"
			+"(?:(?:(?!<li>\\s*<h3>).)*?<p>\\s*(.*?)\\s*</p>)?";
	
	public static final String kRegEx = "<li>\\s*<h3>\\s*<a\\s+"
		+"class=\"noClick\"\\s+href=\""
		+"(?:http://\\S+[.](?:kvasir|espotting|sol|tradedoubler)[.]\\S+?"
		+"(?:/n/|[?]url=http%3a%2f%2f|http://))*"
		+"([^\"]*?)\"\\s*>";
	
	public static final String kNextRegEx = "<html.*href=\"(.*?)\">(?:&gt;|Neste)";
	/**
	 * Group 1 is the count before "treff", e.g. "12 300".
	 */
	public static final String kNoResultsRegEx = "<span\\s+class=\"hitCount\">(.*?)\\s+treff</span>";
	public static final String kEncoding = "iso-8859-1";
	public static final String kName = "Gulesider";
	
}
