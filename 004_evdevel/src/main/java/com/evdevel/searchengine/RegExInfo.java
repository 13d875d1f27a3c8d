/*
 * Holds patterns that pull each hit's real target out of redirect-wrapped links, plus a next-page
 * pattern and the encoding.
 */
package com.evdevel.searchengine;

public class RegExInfo {
	
	public static final String kSEUrl = "http://info.com";
	
	/**
	 * The leading repeats drop redirect wrappers up to markers such as an encoded u=, rawURL=, t=
	 * or destUrl=. The lazy group 1 then stops at the first & or %26, so "page.html&x=1" gives
	 * "page.html".
	 */
	public static final String kRegExAWR = "(?:<li><div\\s+class=\"*t\"*>|<td\\s+width=\"[^\"]*?\">)"
		+"<a\\s+href=\""
		+"(?:http\\S+[.](?:info|ask|inktomi|infospace|pttf)[.]"
		+"[^>]*?(?:%2526u%253D|[?]rawURL=|%26u%3D|%3Fu%3D|&t=|&destUrl=|%2526t%253D))*"
		+ "(?:http\\S+clk[.]about[.]\\S+zu%3D)*"
		+"(.*?)(?:&[^\"]*?|%26[^\"]*?)*\"[^>]*?>"
		+"(.*?)</a>"
		+ "(?:<br/><a\\s+href=[^>]*?class=d>(.*?)</a><br/>)?";
	
	public static final String kRegEx = "(?:<li><div\\s+class=\"*t\"*>|<td\\s+width=\"[^\"]*?\">)"
		+"<a\\s+href=\""
		+"(?:http\\S+[.](?:info|ask|inktomi|infospace|pttf)[.]"
		+"[^>]*?(?:%2526u%253D|[?]rawURL=|%26u%3D|%3Fu%3D|&t=|&destUrl=|%2526t%253D))*"
		+ "(?:http\\S+clk[.]about[.]\\S+zu%3D)*"
		+"(.*?)(?:&[^\"]*?|%26[^\"]*?)*\"";
		
	/**
	 * The greedy <html.* selects the last link labelled "Next &gt;".
	 */
	public static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"[^>]*?>Next\\s+&gt;";
	
	public static final String kEncoding = "utf-8";
	
}
