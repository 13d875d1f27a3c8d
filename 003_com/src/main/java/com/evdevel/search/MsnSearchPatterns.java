/*
 * Regular expressions and two charset names for scraping one search engine's result pages,
 * covering the count, the next-page link, the results container and individual results.
 */
package com.evdevel.search;

public class MsnSearchPatterns {

	public static final String engineName = "MSN";

	public static final String charset = "UTF-8";

    public static final String legacyCharset = "iso-8859-1";

	/**
	 * Group 1 is taken lazily after two number-and-word runs and any words without digits, and
	 * ends at the last whitespace before the span closes.
	 */
	public static final String countPattern = "<span[^>]*?id=\"count\">\\s*\\d+\\s*\\S+"
            +"\\s*\\d+\\s+\\S+"
            +"\\s+(?:\\D+\\s+)*(.*?)\\s+[^<]*?"
            +"</span>";

	/**
	 * The lazy .*? makes this take the first anchor with class sb_pagN, not the last.
	 */
	public static final String nextPagePattern =
            "<html.*?<a"
           +"\\s+href=\"([^\"]*?)\""
           +"\\s+class=\"sb_pagN\"[^>]*?>";

	/**
	 * Group 1 runs lazily from the results container to the first </html>.
	 */
	public static final String resultsBlockPattern = "<div\\s+id=\"results\"[^>]*?>(.*?)</html>";

	/**
	 * Needs a fixed hidden heading inside the container; group 1 stops at the first </a> followed
	 * by a period and </div>.
	 */
	public static final String resultsListPattern = "<div\\s+id=\"results\"><h2\\s+class=\"hide\">Risultati</h2><ul>(.*?)</a>[.]</div>";

	/**
	 * The optional prefix drops an msn redirect up to "9SE/1?". Group 1 ends at a quote,
	 * "&amp;&amp;" or a trailing colon form.
	 */
	public static final String resultLinkPattern =
            "<li.*?<div\\s+class=\"sb_tlst\"><h3><a\\s+(?:target=\"_blank\"\\s+)*"
           +"href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*"
           +"(.*?)(?:\"|&amp;&amp;|[:]\"|[:][/]\")";

    /**
     * Greedy variant in which group 1 runs to the last </html> instead of the first.
     */
    public static final String resultsBlockWithHtmlPattern = "<div\\s+id=\"results\">(.*)</html>";

    /**
     * Group 1 is the link, group 2 the title and group 3 the optional description paragraph. The
     * link may also lose a record.aspx?path= prefix, and onclick attributes are allowed before
     * href.
     */
    public static final String resultPatternWithDescription =
            "<li.*?<div\\s+class=\"sb_tlst\"><h3><a\\s+(?:target=\"_blank\"\\s+|onclick=\"[^>]*?\"\\s+)*"
           +"href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(?:record.aspx[?]path=)*"
           +"(.*?)(?:\"|&amp;&amp;|[:]\"|[:][/]\")"
           +"[^>]*?>(.*?)</a></h3>"
           +"(?:(?:(?:<div\\s+class=\"sb_tsuf\"><a href=[^>]*?>[^<]*?</a></div>)*</div>|</div><a\\s+class=[^>]*?></a>)*"
           +"<p>(.*?)</p>)?";
}
