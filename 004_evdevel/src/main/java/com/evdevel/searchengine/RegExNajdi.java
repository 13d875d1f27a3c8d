/*
 * Host, charset, name and patterns for one result page; kRegExALM captures only the link, while
 * kRegExAWR also captures the title and an optional abstract.
 */
package com.evdevel.searchengine;

public class RegExNajdi	{
	public static final String kSEURL = "http://www.najdi.si/search.jsp";
	public static final String kRegExALM = "<a\\s+class=\"serplinks\"[^>]*?href=\"(.*?)\">";
	public static final String kRegExAWR = "<a\\s+class=\"serplinks\"[^>]*?href=\"(.*?)\">(.*?)</a>.*?(?:<div\\s+class=\"abstr\">\\s*(.*?)\\s*</div>.*?)?</li>";
	/**
	 * Group 1 is the text after od, up to the closing div.
	 */
	public static final String kNoResultsRegEx = "<div\\s+class=\"search_res_web_data\">.*?od\\s+(.*?)\\s*</div>";
	public static final String kEncoding = "UTF-8";
	public static final String	kName = "Najdi";
}
