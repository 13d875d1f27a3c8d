package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: address, name, encoding, and patterns for results and
 * the total.
 */
public class RegExWinoo
{
	public static final String kSEURL = "http://www.winoo.com";
	public static final String kName = "Winoo";
	public static final String kEncoding = "UTF-8";
	public static final String kRegEx = "color=\"[^\"]*?\"><a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+rel=\"nofollow\">";
	/**
	 * Group 1 is the title, group 2 the description, and group 3 the small bold text after it.
	 */
	public static final String kRegExAWR = "<dl><dt><font size=\"\\-1\"><b>\\d+\\.</b></font>&nbsp;<a\\s+href=[^>]*?class=\"link\">(.*?)</a></dt>\\s*<dd>(.*?)<br><b><font\\s+size=\"\\-1\">(.*?)</font></b><br>";
	public static final String kNoResultsRegEx = "<br>\\s*R&eacute;sultat\\s+de\\s+la\\s+recherche\\s+dans\\s+winoo\\:\\s*<b>(.*?)</b>";
}
