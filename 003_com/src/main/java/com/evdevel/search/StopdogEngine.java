/*
 * Constants for scraping Stopdog UTF-8 result pages: item and link patterns, and a count pattern
 * whose group 1 is the total after "of".
 */
package com.evdevel.search;

public class StopdogEngine {
	
	public final static String HOME_URL = "http://www.stopdog.com";
	/**
	 * Optional group 3 is the text between the next two br tags.
	 */
	public final static String ITEM_PATTERN = "<li>\\s*<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+style[^>]*?>(.*?)</a>(?:.*?<br\\s*/>\\s*(.*?)\\s*<br\\s*/>)?";
	public final static String LINK_PATTERN = "<li>\\s*<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+style";
	public final static String COUNT_PATTERN = "\\d+\\s+\\-\\s+\\d+</span>\\s+of\\s+<span\\s+class=\"statusnav_results\">(.*?)</span>";	
	public static final String CHARSET = "UTF-8";
	public final static String ENGINE_NAME = "Stopdog";
}
