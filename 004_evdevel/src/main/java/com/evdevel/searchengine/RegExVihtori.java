package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: address, encoding, name, and patterns that cut off
 * sponsored entries, read results, find the next page and read the total.
 */
public class RegExVihtori
{
	public static final String kSEURL = "http://www.vihtori.fi";
	/**
	 * The greedy prefix jumps to the last results list, and group 1 keeps the page from there on.
	 */
	public static final String kOmitSponsoredRegEx = "<html.*<ol\\s+id=\"results\">(.*?)</html>";
	/**
	 * The lazy group 1 ends before any "?t=" or "?ses=" tail, so "x/y?ses=9" gives "x/y"; group 2
	 * is the title and the optional group 3 the description.
	 */
	public static final String kRegExAWR = "\\s+<li(?:\\s+class=\"more\")*><a\\s+href=\"(.*?)(?:(?:[?]t=|[?]ses=)[^\"]*?)*\"\\s+class=\"blue\">(.*?)</a>(?:.*?<br/>\\s*(.*?)\\s*<br><span\\s+class=\"style1\">)?";
	public static final String kRegEx = "\\s+<li(?:\\s+class=\"more\")*><a\\s+href=\"(.*?)(?:(?:[?]t=|[?]ses=)[^\"]*?)*\"\\s+class=\"blue\">(?:.*?)<br><span class=\"style1\">";
	/**
	 * The greedy prefix makes group 1 the last href before "Seuraava".
	 */
	public static final String kNextRegEx = "<html.*href=\"(.*?)\">Seuraava";
	/**
	 * The middle range "n-m&nbsp;" may be absent, which the repeated optional group allows.
	 */
	public static final String kNoResultsRegEx = "<h1>Hakutuloksesi\\s+'(?:.*?)'&nbsp;(?:\\d+-\\d+&nbsp;)*noin\\s+(.*?)\\s+sivulta";
	public static final String kEncoding = "UTF-8";
	public static final String kName = "Vihtori";
}
