/*
 * Regex sources and request settings for parsing one engine's HTML result pages; every field is a
 * static constant and nothing is computed.
 */
package com.evdevel.search;

public class BaiduPatterns {
	
	public static final String pageNumberText = "</td>\\s*<td\\s+align=\"right\"\\s+nowrap>(.*?)\\d+[.]";
	public static final String resultLink = "<td\\s+class=f>\\s*(?:<font\\s+size=-1\\s+color=#\\S+><b>\\S+</b></font>)*<a(?:\\s+onmousedown=\"(?:[^\"]*?)\")*\\s+href=\"(.*?)\"\\s+";
	/**
	 * Group 1 is the href, group 2 the anchor text, and group 3 the text between two br tags, left
	 * unmatched when that optional part is absent.
	 */
	public static final String resultWithText = "<table[^>]*?id=\"\\d*\"[^>]*.?>.*?<tr>\\s*<td\\s+class=\"*f\"*[^>]*?>.*?<a[^>]*?href=\"(.*?)\"[^>]*?>(.*?)</a>.*?(?:<br[/]*>(.*?)<br[/]*>.*?)?</table>";
	public static final String resultLinkOnly = "<table[^>]*?id=\"\\d*\"[^>]*.?>.*?<tr>\\s*<td\\s+class=\"*f\"*[^>]*?>.*?<a[^>]*?href=\"(.*?)\"[^>]*?>";
	public static final String nextLink = "<html.*(?:</a>\\s*)*<a\\s+href=\"*(.*?)\"*(?:><font\\s+size=3>.*?</font></a>(?:&nbsp;|\\s*)*</div>|\\s+class=\"n\">)";
	public static final String resultSection = "<body.*<a\\s+href=\"[^>]*?class=\"m\">..</a></font></td>(.*?)<br\\s+clear=all>";
	public static final String baseUrl = "http://www.baidu.com/";
	public static final String engineName = "Baidu";
	public static final String encoding = "gb2312";
	public static final String encodingName = "gb2312";
	
}
