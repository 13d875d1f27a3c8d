/*
 * Holds patterns where the content block is cut out first and the result patterns then run inside
 * it.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Sina.
 */
public class SinaParser {
    public final static String baseUrl = "http://google.sina.com";
    public final static String charset = "UTF-8";
    /**
     * Group 1 runs from the content div that follows an HTML comment end to the closing html tag.
     */
    public final static String contentPattern = "\\-\\->\\s+<div\\s+id=\"content\">(.*?)</html>";
    public final static String resultPattern =
            "<div\\s+class=\"conts\">\\s+<div\\s+class=\"stitle\"><a\\s+href=\"(.*?)\"\\s+target=\"_blank\">(.*?)</a>(?:.*?<div\\s+class=\"text\">(.*?)</div>)?";
    public final static String linkPattern =
            "<div\\s+class=\"conts\">\\s+<div\\s+class=\"stitle\"><a\\s+href=\"(.*?)\"\\s+target=\"_blank\">";
    /**
     * The greedy .* picks the last pair of em elements whose second one opens with a digit range.
     * Group 1 is the text of the first of the two.
     */
    public final static String resultCountPattern =
            "<html.*<em>([^<]*?)</em>[^<]*?<em>\\d+\\-\\d+";
}
