/*
 * Holds patterns for one results page; kRegEx captures each result's href as group 1 and its
 * remaining anchor attributes as group 2.
 */
package com.evdevel.searchengine;

public class RegExAardvark
{
	public static final String kEncoding = "utf-8";
	public static final String kRegEx = "(?:<td\\s+valign=top>|<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+([^>]*?)>";
	public static final String kSEUrl = "http://www.google.co.za";
	public static final String kNextRegEx = "class=b.*<a\\s+href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*><div id=nn></div><span>Next";
	/**
	 * Skips the bold range numbers and captures the next bold text.
	 */
	public static final String kNoResultsRegEx = "<b>\\d+</b>\\s*\\-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>";
}
