/*
 * Patterns, URLs and names for one engine and its separate Finland variant, which has its own base
 * URL, count pattern and next-page pattern; two result layouts, h3-or-h4 and h4 only, each get a
 * pattern.
 */
package com.evdevel.search;

public class EniroPatterns {
	/**
	 * The repeated (?:&[^"]*?)* after group 1 lets the lazy URL stop before the first ampersand,
	 * so query parameters are dropped: for href "p?q=1&s=2", group 1 is "p?q=1".
	 */
	public static final String h3h4ResultPattern = "<li>\\s*<h(?:3|4)>\\s*<a[^>]*?href=\"" +
		"([^\"]*?)(?:&[^\"]*?)*\">\\s*(.*?)\\s*</a>(?:.*?</h(?:3|4)>\\s*(.*?)\\s*<br\\s*/>)?";
	public static final String h4ResultPattern = "<li>\\s+<h4><a\\s+href=\"" +
		"(.*?)(?:&[^\"]*?)*\"\\s*>(.*?)</a>(?:.*?<p>(.*?)</p>)?";
	public static final String h4LinkPattern = "<li>\\s+<h4><a\\s+href=\"" +
		"(.*?)(?:&[^\"]*?)*\"";
	public static final String baseUrl = "http://www.eniro.dk";
	public static final String nextPagePattern = "<html.*href=\"(" +
		"[^\"]*?)\"[^>]*?>N.[^<]*?(?:\\s+|&nbsp;)&raquo;";
	public static final String totalCountPattern = "<div\\s+id=\"main\\-results\"\\s+class=\"clearfix\">.*?<span>\\((.*?)\\)</span>";
	public static final String alternateCountPattern = "</h1>gav\\s*(.*?)\\s*tr.(?:.?)ffar";
	public static final String charset = "UTF-8";
	public static final String webResultsBlockPattern = "<ul\\s+class=\"web\">(.*?)</ul>";
	public static final String engineName = "Eniro";
	public static final String finlandEngineName = "Eniro Finland";
	public static final String finlandBaseUrl = "http://www.eniro.fi";
	public static final String finlandCountPattern = "<div\\s+class=\"header\">\\s+<h2>.*?<span>\\((.*?)\\)</span>";
	public static final String finlandNextPattern = "<html.*href=\"(.*?)\">Seuraava";
}
