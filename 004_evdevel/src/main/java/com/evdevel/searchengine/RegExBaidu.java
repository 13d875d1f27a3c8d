/*
 * Constants for reading one engine's result pages: base URL, name, charset and regular
 * expressions. Result patterns put the link in group 1, and the longer one adds the title and an
 * optional description; the others isolate the result area, the next-page link and the result
 * count.
 */
package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from "baidu.com" search engine.
 */
public class RegExBaidu {
	
	public static final String kNoResultsRegEx = 
			"</td>\\s*<td\\s+align=\"right\"\\s+nowrap>(.*?)\\d+[.]";

	public static final String kALMReferrersRegEx = 
		"<td\\s+class=f>\\s*"
		+ "(?:<font\\s+size=-1\\s+color=#\\S+><b>\\S+</b></font>)*"
		+ "<a"
		+ "(?:\\s+onmousedown=\"(?:[^\"]*?)\")*"
		+ "\\s+href=\"(.*?)\"\\s+";

	
	/**
	 * The greedy .* after <html leaves the last qualifying link in group 1. A qualifying link is
	 * followed either by a size-3 font block that closes a div, or by class="n".
	 */
	public static final String kNextRegEx = 
		"<html.*(?:</a>\\s*)*<a\\s+href=\"*(.*?)\"*" 
		+ "(?:"
		+	"><font\\s+size=3>.*?</font></a>(?:&nbsp;|\\s*)*</div>"
		+	"|"
		+	"\\s+class=\"n\">"
		+ ")"
		;

	public static final String kOmitSponsoredResults = 
		"<body.*<a\\s+href=\"[^>]*?class=\"m\">..</a></font></td>(.*?)" +
		"<br\\s+clear=all>";

	public static final String kSEURL = "http://www.baidu.com/";
	
	public static final String kName = "Baidu";
	
	public static final String kEncoding = "gb2312";
	
	public static final String kEncodingChina = "gb2312";

	public static final String kRegExBaidu = 
		"<table[^>]*?id=\"\\d*\"" +
		"[^>]*.?" +
		">.*?<tr>" + "\\s*<td\\s+class=\"*f\"*[^>]*?>" +
		".*?<a[^>]*?href=\"(.*?)\"[^>]*?>";

	// Captures the URL, the title and the description of a result.
	public static final String kRegExBaiduAWR = 
		"<table[^>]*?id=\"\\d*\"" +
		"[^>]*.?" +
		">.*?<tr>" + "\\s*<td\\s+class=\"*f\"*[^>]*?>" +
		".*?<a[^>]*?href=\"(.*?)\"[^>]*?>"
		+ "(.*?)</a>"
		+ ".*?(?:<br[/]*>(.*?)<br[/]*>.*?)?</table>";
		
}
