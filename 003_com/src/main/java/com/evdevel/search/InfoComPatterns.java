/*
 * Base URL, charset and regular expressions for one engine whose result links may be wrapped in
 * redirect URLs.
 */
package com.evdevel.search;

public class InfoComPatterns {
	/**
	 * Before group 1, the repeated prefixes skip redirect hosts up to a marker such as ?rawURL= or
	 * &destUrl=; after it, anything from & or %26 on is dropped, so group 1 is the inner target
	 * address.
	 */
	public static final String resultPattern = "(?:<li><div\\s+class=\"*t\"*>|<td\\s+width=\"[^\"]*?\">)<a\\s+href=\"" +
		"(?:http\\S+[.](?:info|ask|inktomi|infospace|pttf)[.][^>]*?" +
		"(?:%2526u%253D|[?]rawURL=|%26u%3D|%3Fu%3D|&t=|&destUrl=|%2526t%253D))*" +
		"(?:http\\S+clk[.]about[.]\\S+zu%3D)*(.*?)" +
		"(?:&[^\"]*?|%26[^\"]*?)*\"[^>]*?>(.*?)</a>" +
		"(?:<br/><a\\s+href=[^>]*?class=d>(.*?)</a><br/>)?";
	public static final String linkPattern = "(?:<li><div\\s+class=\"*t\"*>|<td\\s+width=\"[^\"]*?\">)<a\\s+href=\"" +
		"(?:http\\S+[.](?:info|ask|inktomi|infospace|pttf)[.][^>]*?" +
		"(?:%2526u%253D|[?]rawURL=|%26u%3D|%3Fu%3D|&t=|&destUrl=|%2526t%253D))*" +
		"(?:http\\S+clk[.]about[.]\\S+zu%3D)*(.*?)" +
		"(?:&[^\"]*?|%26[^\"]*?)*\"";
	/**
	 * The greedy prefix picks the last "Next &gt;" link.
	 */
	public static final String nextPagePattern = "<html.*<a\\s+href=\"(.*?)\"[^>]*?>Next\\s+&gt;";
	public static final String baseUrl = "http://info.com";
	public static final String charset = "utf-8";
}
