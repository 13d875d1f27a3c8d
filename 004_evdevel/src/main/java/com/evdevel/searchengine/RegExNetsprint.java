/*
 * Host, charset, name and patterns for a page of results, the next-page link and the total count.
 */
package com.evdevel.searchengine;

public class RegExNetsprint	{
	public static final String kRegExAWR = "<h1><a\\s+target=\"_blank\"\\s+href=\"([^\"]*?)\">(.*?)</a>.*?(?:<p>\\s*(.*?)\\s*</p>.*?)?<p\\s+class=\"l\">";
	/**
	 * Written with an uppercase A, unlike kRegExAWR; the target attribute is optional.
	 */
	public static final String kRegEx = "<h1>\\s*<A\\s+(?:target=\"_blank\"\\s+)*href=\"(.*?)\"";
	public static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s*>Nast\\S+pna";
	public static final String kNoResultsRegEx = "<span>\\s*Wyniki\\s+\\d+\\s*-\\s*\\d+\\s*z\\s*<strong>(.*?)</strong>";
	public static final String kName = "Netsprint";
	public static final String kSEURL = "http://www.netsprint.pl/serwis/";
	public static final String kEncoding = "UTF-8";
}
