package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: address, encoding, and patterns that cut off sponsored
 * entries, read results, find the next page and read the total.
 */
public class RegExVinden
{
	public static final String kSEUrl = "http://www.vinden.nl";
	public static final String kEncoding = "UTF-8";
	/**
	 * The match starts at the first list item or "STANDAARD" marker, and the greedy group 1 runs
	 * to the last closing ol tag.
	 */
	public static final String kOmitSponsoredResultsRegEx = "(?:<li\\s+id=\"list\\d+\"|class=sh>STANDAARD)(.*)</ol>";
	/**
	 * Group 1 is the href part after its last "&u=", so "/r?a=1&u=x.nl" gives "x.nl"; group 2 is
	 * the title and the optional group 3 the description.
	 */
	public static final String kRegExAWR = "<div\\s+class=\"title_up\"><a\\s+href=\"(?:[^\"]*?&u=)*([^\"]*?)\"[^>]*?class=\"title\"[^>]*?>(.*?)</a>(?:.*?</div>\\s*(.*?)\\s*(?:\\([^\\)]\\))*\\s*<br>)?";
	public static final String kRegEx = "onMouseOut=\"Unhover\\('list\\d+'\\)\">.*?<div\\s+class=\"title_up\">.*?<a\\s+href=\"[^>]*?class=\"green\"[^>]*?>(.*?)(?:\\.?<b>\\.\\.\\.</b>)*</a>";
	/**
	 * The href here is unquoted, so group 1 is everything up to the closing angle bracket.
	 */
	public static final String kNextRegEx = "<html.*href=(.*?)><u>Volgende</u><img";
	public static final String kNoResultsRegEx = "Pagina\\s+<b>\\d+</b>\\s+van\\s+circa\\s+<b>(.*?)</b>\\s+resultaten";
}
