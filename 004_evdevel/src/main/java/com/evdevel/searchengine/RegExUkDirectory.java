package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: address, name, encoding, and patterns for results and
 * the next page.
 */
public class RegExUkDirectory
{
	public static final String kSEURL = "http://www.ukdirectory.co.uk";
	public static final String kName = "UkDirectory";
	public static final String kEncoding = "ISO-8859-1";
	/**
	 * Group 1 is the title without a leading "n. " number, group 2 the description, and group 3
	 * the shown link text.
	 */
	public static final String kRegExAWR = "<li><h3><a\\s+href=\".*?target=\"_blank\"\\s+rel=\"nofollow\">(?:\\d+\\.\\s*)?(.*?)</a></h3>\\s*<p\\s+width=\"75%\">(.*?)<br\\s*/>\\s+<a\\s+href=.*?target=\"_blank\"\\s+rel=\"nofollow\">(.*?)</a>";
	/**
	 * Group 1 is the text of the second nofollow anchor in each item, not an href.
	 */
	public static final String kRegEx = "<li><h3><a\\s+href=\".*?<a\\s+href=.*?target=\"_blank\"\\s+rel=\"nofollow\">(.*?)</a>";
	public static final String kNextRegEx = "<html.*href=\"(.*?)\">Next";
}
