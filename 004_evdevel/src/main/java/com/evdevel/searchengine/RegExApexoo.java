/*
 * Holds result and count patterns for one search engine; links sit in elements of class site or
 * linkItem.
 */
package com.evdevel.searchengine;

public class RegExApexoo
{
	public static final String kSEURL = "http://apexoo.com";
	public static final String kEncoding = "UTF-8";
	/**
	 * Group 2 is the link text and group 3 is an optional desc snippet.
	 */
	public static final String kRegExAWR = "class='(?:site|linkItem)'.*?<a\\s+href=\"(.*?)\"\\s+target=\"_self\">(.*?)</a>(?:.*?<div class='desc'>(.*?)</div>)?";
	public static final String kRegEx = "class='(?:site|linkItem)'.*?<a\\s+href=\"(.*?)\"\\s+target=\"_self\">";
	public static final String kNoResultsRegEx = "Results\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)\\s+</(?:strong|div)>";
}
