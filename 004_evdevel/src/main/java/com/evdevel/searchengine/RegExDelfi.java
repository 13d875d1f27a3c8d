package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from Delfi ("otsing.delfi.ee") search engine.
 */
public class RegExDelfi { 
	
	public static final String kSEURL = "http://otsing.delfi.ee";
	
	public static final String kRegEx = "<div\\s+class=\"webtitle\">\\s+" +
	"<a\\s+class=\"wt\"\\s+href=\"(.*?)\">";

	/**
	 * The last link whose text ends in "&raquo;" wins.
	 */
	public static final String kNextRegEx = "<html.*href=\"(.*?)\">\\s+[^\"]*?\\s+&raquo;";
	
	/**
	 * The count ends at either a non-breaking-space run or the next result title.
	 */
	public static final String kNoResultsRegEx = "<b>Www\\s+lehek.*lgi:</b>\\s*(.*?)\\s*(?:&nbsp;&nbsp;&nbsp;|</div><span\\s+class=\"web_res_title\">)";

	public static final String kEncoding = "UTF-8";

	public static final String kName = "Delfi";
	
}
