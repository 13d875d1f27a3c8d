/*
 * Host, ISO-8859-1 charset and patterns for result pages; both link patterns skip redirect
 * prefixes, so group 1 holds the destination.
 */
package com.evdevel.searchengine;

public class RegExNeti	{
	/**
	 * The repeated prefix consumes any reklaam or cgi-bin wrapper up to its http=3a=2f=2f or &url=
	 * marker; groups 2 and 3 hold the title and an optional description.
	 */
	public static final String kRegExUrlTitleDescription = "(?:<div class=\"result\\-text\">\\s*|<h1\\s+class=\"normal\">).*?<a\\s+href=\"(?:\\S*(?:http(?:[:]//|%3a)\\S+)*(?:reklaam|cgi-bin)\\S+?(?:http=3a=2f=2f|&url=))*(.*?)\"[^>]*?>(.*?)</a>.*?(?:<p\\s+class=\"(?:npad|info)\">\\s*(.*?)\\s*</p>.*?)?<span class=\"link-green\">";
	
	
	public static final String kRegEx = "(?:<div class=\"result\\-text\">\\s*|<h1\\s+class=\"normal\">).*?<a\\s+href=\"(?:\\S*(?:http(?:[:]//|%3a)\\S+)*(?:reklaam|cgi-bin)\\S+?(?:http=3a=2f=2f|&url=))*(.*?)\"";
	public static final String kNextRegEx = "<html.*href=\"(.*?)\">J&Auml;RGMINE";
	public static final String kNoResultsRegEx = "(?:\\d+\\s*\\-\\s*\\d+</strong>\\s*leitud\\s*<strong>|>\\s+leitud\\s+<span\\s+class=\"bold\">)(.*?)(?:</strong>|</span>)";
	public static final String kSEURL = "http://www.neti.ee";
	public static final String kName = "Neti";
	public static final String kEncoding = "ISO-8859-1";
}
