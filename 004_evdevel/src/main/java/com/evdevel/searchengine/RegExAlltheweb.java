/*
 * Holds result, region, next-page and count patterns for one search engine; kRegEx takes the
 * displayed URL text, not the href.
 */
package com.evdevel.searchengine;

public class RegExAlltheweb
{
	public static final String kEncoding = "UTF-8";
	public static final String kSEURL = "http://www.alltheweb.com/";
	public static final String kRegExAWR = "<p\\s+class=\"result\"\\s+id=\"res\\d+\"><span\\s+class=\"resTitle\"><a\\s+class=\"res\"\\s+href=[^>]*?>\\s*(.*?)\\s*</a>.*?(?:<span\\s+class=\"resTeaser\">\\s*(.*?)\\s*</span>.*?)?<span\\s+class=\"resURL\">(.*?)</span>";
	public static final String kRegEx = "<span\\s+class=\"resURL\">(.*?)</span>";
	/**
	 * The capture is greedy, so the region ends at the last </html>.
	 */
	public static final String kExcludeSponsoredRegEx = "<div\\s+class=\"resultWell\">(.*)</html>";	
	public static final String kNextRegEx = "Result\\sPage.*href=\"(?:http://\\S+[.](?:rds.yahoo)[.]\\S+?(?:/[*][*]))*(.*?)\"\\sclass=\"rnavLink\">Next</a>";
	public static final String kNoResultsRegEx = "<span\\s+class=\"ofSoMany\">\\s*(.*?)\\s*</span>";
}
