package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: encoding, address, and patterns that cut off sponsored
 * entries, read results, find the next page and read the total.
 */
public class RegExWeb
{
	/**
	 * Group 1 is everything after the first border div.
	 */
	public static final String kOmitSponsoredRegEx = "<div\\s+class=\"borderbottom\"></div>(.*)";
	/**
	 * Group 1 is the link, group 2 the title, and the optional group 3 the paragraph after it; the
	 * target attribute may be absent.
	 */
	public static final String kRegExAWR = "<div\\s+class=\"resultContent\">\\s+<h3><span\\s+class=\"fileformat\">.*?</span>\\s+<a\\s+href=\"(.*?)\"\\s*(?:target=\"_blank\")*>\\s*(.*?)\\s*</a>(?:.*?<p>\\s*(.*?)\\s*</p>)?";
	public static final String kRegEx = "<div\\s+class=\"resultContent\">\\s+<h3><span\\s+class=\"fileformat\">.*?</span>\\s+<a\\s+href=\"(.*?)\"\\s*(?:target=\"_blank\")*>";
	/**
	 * The greedy prefix picks the last href before "Weiter", and the group cannot run past a
	 * quote.
	 */
	public static final String kNextRegEx = "<body.*href=\"([^\"]*?)\"><span>Weiter";
	public static final String kNoResultsRegEx = "<span>\\d+</span>\\s+\\-\\s+<span>\\d+</span>\\s+von\\s+<span>(.*?)</span>";
	public static final String kEncoding = "ISO-8859-1";
	public static final String kSEURL = "http://suche.web.de";
}
