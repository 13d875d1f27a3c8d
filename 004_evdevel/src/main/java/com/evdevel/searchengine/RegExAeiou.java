/*
 * Holds settings and patterns for one search engine; kRegEx is kRegExAWR cut off after the opening
 * anchor tag.
 */
package com.evdevel.searchengine;

public class RegExAeiou
{
	public static final String kName = "Aeiou";
	public static final String kEncoding = "UTF-8";
	public static final String kSEUrl = "http://www.aeiou.pt";
	/**
	 * The URL comes from the onmouseover window.status text, not the href; group 2 is the link
	 * text and group 3 is an optional h2 snippet.
	 */
	public static final String kRegExAWR = "<td\\s+class=\"pad2\\s+vtop\"[^>]*?>\\s+" +
											"(?:<h1\\s+class=\"brd\">)?" +
											"<a\\s+href=[^>]*?onmouseover=\"window\\.status='(.*?)';[^>]*?>(.*?)</a>" +
											"(?:" +
												".*?<h2\\s+class=\"f12\\s+nb\\s+brd\">(.*?)</h2>" +
											".*?)?";
	public static final String kRegEx = "<td\\s+class=\"pad2\\s+vtop\"[^>]*?>\\s+(?:<h1\\s+class=\"brd\">)?<a\\s+href=[^>]*?onmouseover=\"window\\.status='(.*?)';[^>]*?>";
	public static final String kNoResultsRegEx = "<html.*?<div\\s+class=\"cboth ptop[^\"]*?\">(.*?)\\s+resultados\\s+na\\s+pesquisa";
}
