/*
 * Holds patterns and settings for one search engine whose links pass through a url= redirect.
 */
package com.evdevel.searchengine;

public class RegExArcor
{
	/**
	 * After url=, text up to one of the encoded markers is skipped; the target ends at the first &
	 * or quote.
	 */
	public static final String kRegEx = "<b>\\d+\\.(?:</b>)*&nbsp;<a\\s+target=\"_blank\"\\s+href=\"(?:\\S+url=(?:[^\"]*?(?:%252526diurl%25253d|%3Fu%3D|%25253fDURL%25253d))*)*([^\"]*?)(?:&|\")";
	public static final String kRegExAWR = "<b>\\d+\\.(?:</b>)*&nbsp;<a\\s+target=\"_blank\"\\s+href=\"(?:\\S+url=(?:[^\"]*?(?:%252526diurl%25253d|%3Fu%3D|%25253fDURL%25253d))*)*([^\"]*?)(?:&[^\"]*?)*\"[^>]*?>" +
												"(.*?)</a>\\s*" +
												"(?:.*?</p><p>(?:\\s+<a\\s+target=\"_blank\"\\s+class=\"blackLnkNone\"[^>]*?>)*(.*?)(?:</a>\\s+</p><p>|<br>))?";
	public static final String kNextRegEx = "<body.*href=\"([^\"]*?)\">&gt;&gt;";
	/**
	 * Captures the count after "von ca." up to </div>.
	 */
	public static final String kNoResultsRegEx = "\\d+\\s*\\-\\s*\\d+\\s+von\\s+ca\\.\\s*(.*?)</div>";
	public static final String kEncoding = "ISO-8859-1";
	public static final String kSEURL = "http://www.arcor.de";
	public static final String kName = "Arcor";
}
