/*
 * Host, euc-kr charset and patterns: one cuts out the search-list block, the others take the
 * displayed URL from each li.
 */
package com.evdevel.searchengine;

public class RegExNate	{
	public static final String kSEURL = "http://search.nate.com/search/web.html";
	public static final String kEncoding = "euc-kr";
	public static final String kOmitSponsoredRegEx = "<body.*<ul\\s+class=(?:\"|')search\\-list(?:\"|')>(.*?)</ul>";

	/**
	 * Groups: 1 is the anchor text, 2 the optional search-content description, 3 the url-class
	 * link text, cut off before any two-dot run.
	 */
	public static final String kRegExUrlsTitlesDescriptions = "<li>.*?<a\\s+href=[^>]*?>\\s*(.*?)\\s*</a>.*?(?:<dd\\s+class='search\\-content'>\\s*(.*?)\\s*</dd>.*?)?<dd><a\\s+[^>]*?class='url'[^>]*?>\\s*(.*?)(?:\\.\\..*?)*\\s*</a>";
	public static final String kRegEx = "<li>.*?<dd><a\\s+[^>]*?class='url'[^>]*?>\\s*(.*?)(?:\\.\\..*?)*\\s*</a>";
	public static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+class='pageFunc\\s+next\\-on'\\s+title=";
}
