/*
 * Constants for scraping T-Online result pages in UTF-8: item and link patterns keyed to tsc_
 * classes, plus a result-count pattern.
 */
package com.evdevel.search;

public class TOnlineEngine {
	
	public final static String HOME_URL = "http://suche.t-online.de";	
	public final static String ITEM_PATTERN = "<li\\s+class=\"tsc_Content\"><a\\s+class=\"tsc_result_title[^\"]*?\"\\s+id=\"tscc.www.\\d+.title\"\\s+href=\"(.*?)\"\\s+target=\"_blank\">(.*?)</a>(?:.*?<span\\s+class=\"tsc_result_teaser tsc_block\">(.*?)</span>)?";
	public final static String LINK_PATTERN = "<li\\s+class=\"tsc_Content\"><a\\s+class=\"tsc_result_title[^\"]*?\"\\s+id=\"tscc.www.\\d+.title\"\\s+href=\"(.*?)\"\\s+target=\"_blank\">";
	/**
	 * Group 1 is the text after "ca." up to the next whitespace, e.g. "1.230" from "1-10 von ca.
	 * 1.230 ".
	 */
	public final static String COUNT_PATTERN = "\\d+\\-\\d+\\s+von\\s+ca\\.\\s+(.*?)\\s+";
	public static final String CHARSET = "UTF-8";
	public final static String ENGINE_NAME = "TOnline";	
}
