/*
 * Constants for scraping Nate web results in euc-kr: the result list block, per-item fields, the
 * shown URL and the next-page link.
 */
package com.evdevel.search;

public class NateEngine {
	public final static String HOME_URL = "http://search.nate.com/search/web.html";		
	public final static String CHARSET = "euc-kr";
	public final static String LIST_PATTERN = "<body.*<ul\\s+class=(?:\"|')search\\-list(?:\"|')>(.*?)</ul>";
	
	/**
	 * Groups are 1 the title, 2 an optional snippet and 3 the shown URL, cut before its first
	 * "..".
	 */
	public static final String ITEM_PATTERN = 
		"<li>.*?<a\\s+href=[^>]*?>\\s*(.*?)\\s*</a>.*?(?:<dd\\s+class='search\\-content'>\\s*(.*?)\\s*</dd>.*?)?<dd><a\\s+[^>]*?class='url'" +
		"[^>]*?>\\s*(.*?)(?:\\.\\..*?)*\\s*</a>";
	
	public final static String URL_PATTERN = 
		"<li>.*?<dd><a\\s+[^>]*?class='url'[^>]*?>\\s*(.*?)(?:\\.\\..*?)*\\s*</a>";
	public final static String NEXT_PAGE_PATTERN = "<html.*href=\"(.*?)\"\\s+class='pageFunc\\s+next\\-on'\\s+title=";	
}
