/*
 * Regular expressions and settings for scraping one search engine's result pages, kept as
 * constants for the code that fetches and parses them.
 */
package com.evdevel.search;

public class ArcorSearchPatterns {

	/**
	 * Group 1 is the target link. The optional prefix skips a redirect address up to one of three
	 * encoded markers, and the capture stops at the first & or closing quote.
	 */
	public static final String resultLinkPattern = 
            "<b>\\d+\\.(?:</b>)*&nbsp;<a\\s+target=\"_blank\"\\s+"
           +"href=\"(?:\\S+url=(?:[^\"]*?(?:%252526diurl%25253d|%3Fu%3D|%25253fDURL%25253d))*)*"
           +"([^\"]*?)(?:&|\")";

    /**
     * Group 1 is the link, group 2 the title and group 3 the description; the trailing part is
     * optional, so results with no description still match, with group 3 null.
     */
    public static final String resultPatternWithDescription =
            "<b>\\d+\\.(?:</b>)*&nbsp;<a\\s+target=\"_blank\"\\s+"
           +"href=\"(?:\\S+url=(?:[^\"]*?(?:%252526diurl%25253d|%3Fu%3D|%25253fDURL%25253d))*)*"
           +"([^\"]*?)(?:&[^\"]*?)*\"[^>]*?>(.*?)</a>\\s*(?:.*?</p><p>(?:\\s+<a\\s+target=\"_blank\"\\s+class=\"blackLnkNone\"[^>]*?>)*(.*?)(?:</a>\\s+</p><p>|<br>))?";

    /**
     * The greedy ".*" after "<body" makes the match take the last "&gt;&gt;" link.
     */
    public static final String nextPagePattern = "<body.*href=\"([^\"]*?)\">&gt;&gt;";

    /**
     * Group 1 is the approximate total that follows the shown range, up to the closing div.
     */
    public static final String countPattern = "\\d+\\s*\\-\\s*\\d+\\s+von\\s+ca\\.\\s*(.*?)</div>";

    public static final String charset = "ISO-8859-1";

    public static final String baseUrl = "http://www.arcor.de";

    public static final String engineName = "Arcor";
}
