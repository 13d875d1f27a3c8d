/*
 * Host, charset, name and patterns for result links, titles, descriptions, the next link and the
 * approximate total.
 */
package com.evdevel.searchengine;

public class RegExOptuszoo {
	public static final String kSEUrl = "http://www.optuszoo.com.au/";
	
	/**
	 * Any number of paired classed divs may come before the h3; group 3 is null when no
	 * description follows.
	 */
	public static final String kRegExAWR = "<li>(?:<div\\s+class=\"\\S+\"><div\\s+class=\"\\S+\">)*\\s*<h3><a\\s+href=\"(.*?)\">(.*?)</a>(?:.*?<p\\s+class=\"description\">(.*?)</p>)?";
	public static final String kRegEx = "<li>(?:<div\\s+class=\"\\S+\"><div\\s+class=\"\\S+\">)*\\s*<h3><a\\s+href=\"(.*?)\"";
	public static final String kNextRegEx = "<html.*href=\"(.*?)\">Next";
	public static final String kNoResultsRegEx = "<div\\s+class=\"result_info\">.*?of\\s+about\\s*(.*?)\\s*for";
	public static final String kEncoding = "ISO-8859-1";
	public static final String kName = "Optuszoo";
}
