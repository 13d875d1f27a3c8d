package com.evdevel.searchengine;

public class RegExJekoo {
	public static final String kSEURL = "http://www.jekoo.com/";
	
	public static final String kName = "Jekoo";
	
	public static final String kEncoding = "UTF-8";
	
	/**
	 * The URL is taken after an encoded "%3D%26u%3D" marker and ends at the first "&amp;". Group 3
	 * is the optional description.
	 */
	public static final String kRegExAWR = "id=\"searchInSiteBox\\d+\">"
		+ "<span\\s+class=\"titolo\"><a\\s+target=\"_blank\"\\s+href=\""
		+ "\\S+%3D%26u%3D(.*?)&amp;[^\"]*?\">"
		+ "(.*?)</a>(?:.*?<span class=\"descrizione\">"
		+ "(.*?)</span>)?";
		
	public static final String kRegEx = "id=\"searchInSiteBox\\d+\">"
		+ "<span\\s+class=\"titolo\"><a\\s+target=\"_blank\"\\s+href=\""
		+ "\\S+%3D%26u%3D(.*?)&amp;[^\"]*?\">";
	
	/**
	 * Picks the last link before the "bottomSearch" div.
	 */
	public static final String kNextRegEx = "<html.*<a\\s+href=\""
		+ "\\s*(.*?)\">[^<]*?</a></div>\\s+</div>\\s+<div\\s+id=\"bottomSearch\">";
		
	public static final String kNoResultsRegEx = "<div\\s+class=\"numberPageTop\">"
		+ "[^<]*?<b>\\d+\\D+\\-\\D+\\d+</b>[^<]*?<b>(.*?)</b>";
		
}
