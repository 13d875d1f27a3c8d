package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from Fresheye ("kotochu.fresheye.com") search engine.
 */
public class RegExFresheye {

	
	public static final String kSEURL = "http://kotochu.fresheye.com/search-web/";
	
	public static final String kEncoding = "euc-jp";


	/**
	 * Whitespace around the title and description is trimmed. Group 3 may be null.
	 */
	public static final String kRegExAWR = "<li>\\s*<h3>\\s*" +
	"<a\\s+href=\"([^\"]*?)\">\\s*(.*?)\\s*</a>(?:(?:(?!<li>\\s*<h3>).)*?<p\\s+class=\"lead\">\\s*(.*?)\\s*</p>)?";
	
public static final String kRegEx = 
	"<li>\\s+<h3><a\\s+href=\"(.*?)\">";


/**
 * Matches the last next link. It relies on the "&gt;&gt" text only.
 */
public static final String kNextRegEx = 
		"<html.*<a\\s+class=\"next\"\\s+href=\"(.*?)\">[^<]*?&gt;&gt";

	
public static final String kNoResultsRegEx =
	"<p\\s+class=\"cnt\">[^<]*?<span>(.*?)</span>";

	}
