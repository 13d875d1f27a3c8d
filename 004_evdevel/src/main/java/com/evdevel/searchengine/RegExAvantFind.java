/*
 * Holds result, next-page and count patterns for one search engine.
 */
package com.evdevel.searchengine;

public class RegExAvantFind 
{
	public static final String kSEURL = "http://www.avantfind.com/";
	public static final String kSEName = "AvantFind";
	public static final String kRegEx = "<div\\s+class=\"[^\"]*?\">\\s+<h2><a\\s+href=\"(.*?)\"\\s+target=\"_blank\">";
	/**
	 * The next link is the last one whose text is Next or &gt;&gt;.
	 */
	public static final String kNextRegEx = "html.*href=\"(.*?)\">(?:Next|&gt;&gt;)";
	public static final String kNoResultsRegEx = "Showing\\s+\\d+\\-\\d+\\s+of\\s+(.*?)\\s*</div>";
	public static final String kEncoding = "UTF-8";
}
