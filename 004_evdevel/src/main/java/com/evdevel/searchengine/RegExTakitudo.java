/*
 * Constants for scraping one search site: address, encoding, name, and patterns that cut off
 * sponsored entries, read results, find the next page and read the total.
 */
package com.evdevel.searchengine;

public class RegExTakitudo {
	
	public static final String kSEUrl = "http://takitudo.com/";
	/**
	 * The greedy prefix jumps to the last "PUBLICIDADE</font>" on the page, so group 1 holds only
	 * what follows it, up to the closing html tag.
	 */
	public static final String kOmitSponsoredRegEx = "<html.*PUBLICIDADE\\s*</font>(.*?)</html>";
	/**
	 * Group 1 is the link, group 2 the title, and the optional group 3 the description paragraph.
	 */
	public static final String kRegExAWR = "<p\\s+style=[^>]*?><font\\s+face=\"Arial\"\\s+color=\"#000080\"><a\\s+target=\"_blank\"\\s+href=\"(.*?)\">(.*?)</a>(?:.*?<p\\s+style=\"margin\\-left\\:\\s*5px;\\s*margin\\-top\\:\\s*0px;\\s*margin\\-bottom\\:\\s*2px\"><font\\s+face=\"Arial\"\\s+size=\"2\">(.*?)</p>)?";
	public static final String kRegEx = "<p\\s+style=[^>]*?><font\\s+face=\"Arial\"\\s+color=\"#000080\"><a\\s+target=\"_blank\"\\s+href=\"(.*?)\">";
	public static final String kNoResultsRegEx = "Resultados[:]\\s+\\d+\\s+a\\s+\\d+\\s+de\\s+(.*?)\\s+";
	/**
	 * The greedy prefix makes group 1 the last href before the "Seguinte" label, which is the
	 * next-page link.
	 */
	public static final String kNextRegEx = "<html.*href=\"(.*?)\"><font\\s+color=\"[^\"]*?\">Seguinte";
	public static final String kEncoding = "ISO-8859-1";
	public static final String kName = "Takitudo";
}
