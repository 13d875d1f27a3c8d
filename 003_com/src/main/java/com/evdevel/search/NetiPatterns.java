/*
 * Base URL, name, charset and regular expressions for one engine whose result links may pass
 * through redirect scripts.
 */
package com.evdevel.search;

public class NetiPatterns {
	/**
	 * The repeated prefix skips a reklaam or cgi-bin redirect up to http=3a=2f=2f or &url=, so
	 * group 1 starts at the target; group 2 is the link text and group 3 the optional npad or info
	 * paragraph.
	 */
	public static final String resultPattern = "(?:<div class=\"result\\-text\">\\s*|<h1\\s+clas" +
		"s=\"normal\">).*?<a\\s+href=\"(?:\\S*(?:http(?:[:]//" +
		"|%3a)\\S+)*(?:reklaam|cgi-bin)\\S+?(?:http=3a=2f=2f" +
		"|&url=))*(.*?)\"[^>]*?>(.*?)</a>" +
		".*?(?:<p\\s+class=\"(?:npad|info)\">\\" +
		"s*(.*?)\\s*</p>.*?)?<span class=\"l" +
		"ink-green\">";
	public static final String linkPattern = "(?:<div class=\"result\\-text\">\\s*|<h1\\s+clas" +
		"s=\"normal\">).*?<a\\s+href=\"(?:\\S*(?:http(?:[:]//" +
		"|%3a)\\S+)*(?:reklaam|cgi-bin)\\S+?(?:http=3a=2f=2f" +
		"|&url=))*(.*?)\"";
	public static final String nextPagePattern = "<html.*href=\"(.*?)\">J&Auml;RGMINE";
	public static final String totalCountPattern = "(?:\\d+\\s*\\-\\s*\\d+</strong>\\s*leitud\\s*<str" +
		"ong>|>\\s+leitud\\s+<span\\s+class=\"bold\">)(.*?)(?:<" +
		"/strong>|</span>)";
	public static final String baseUrl = "http://www.neti.ee";
	public static final String engineName = "Neti";
	public static final String charset = "ISO-8859-1";
}
