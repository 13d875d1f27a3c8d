/*
 * Base URL, name, charset and regular expressions for one engine, with two variants each for
 * links, next-page links and the total count.
 */
package com.evdevel.search;

public class GigablastPatterns {
	public static final String totalCountPattern = "of\\s+about\\s*<b>(.*?)</b>";
	public static final String baseUrl = "http://www.gigablast.com";
	public static final String centeredNextPattern = "<center>(?:<a\\s*href=\"" +
		".*\"><b><font\\s+size=[+]0>.*)*\\s*<a\\s+href=\"(.*?)\"><b><font\\s+siz" +
		"e=[+]0>Next";
	public static final String engineName = "Gigablast";
	public static final String charset = "UTF-8";
	public static final String linkPattern = "\\s+<a\\s+href=http[:]//([^<]*?)><font\\s+size=[+]0>";
	public static final String nextPagePattern = "<html.*href=\"(.*?)\"><b><font\\s+siz" +
		"e=\\+0>Next";
	public static final String columnLinkPattern = "(?:<td\\s+class=\"colWidth\">|<br>\\s+<br>)\\s+" +
		"<a\\s+href=([^>]*?)><font\\s+size=\\+0>";
	public static final String totalCountWithRangePattern = "Results\\s+<b>\\d+</b>\\s+to\\s+<b>\\d+" +
		"</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for";
}
