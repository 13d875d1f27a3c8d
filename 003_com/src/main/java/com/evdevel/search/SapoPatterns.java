package com.evdevel.search;

public class SapoPatterns {
	public static final String baseUrl = "http://pesquisa.sapo.pt";
	/**
	 * The lazy "<a.*?" skips over other tags between the heading and the result anchor.
	 */
	public static final String linkPattern = "<li\\s+id=\"result_\\d+\"[^>]*?>\\s+" +
		"<h3\\s+class=\"title\"\\s*>.*?<a.*?" +
		"href=\"(.*?)\"\\s+id=\"[^>]*?>";
	/**
	 * The blockquote is looked for only within the same result; a result without a snippet is
	 * matched with a null group 3.
	 */
	public static final String resultPattern = "<li\\s+id=\"result_\\d+\"[^>]*?>\\s*<h3\\s+" +
		"class=\"title\"\\s*>.*?<a.*?" +
		"href=\"(.*?)\"[^>]*?>(.*?)</a>" +
		"(?:(?:(?!<li\\s+id=\"result_).)*?<blockquote[^>]*?>\\s*(.*?)\\s*</blockquote>)?";
	/**
	 * Greedy, so it takes the last "seguinte" link.
	 */
	public static final String nextPagePattern = "<html.*href=\"(" +
		".*?)\"[^>]*?>seguinte";
	public static final String totalCountPattern = "Resultados\\s+\\d+\\-\\d+\\s+" +
		"de\\s+<span\\s+class=\"high\">(.*?)</span>";
	public static final String charset = "UTF-8";
	public static final String engineName = "Sapo";
}
