/*
 * Defines regular expressions for one engine's results, next link and total.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Optuszoo.
 */
public class OptusZooParser {
    public final static String baseUrl = "http://www.optuszoo.com.au/";
    /**
     * Up to any number of single-class nested divs may precede the <h3>. Group 3 is the optional
     * description paragraph.
     */
    public final static String resultPattern = "<li>(?:<div\\s+class=\"\\S+\"><div\\s+class=\"\\S+\">)*"
            + "\\s*<h3><a\\s+href=\"(.*?)\">(.*?)</a>(?:.*?<p\\s+class=\"description\">(.*?)</p>)?";
    public final static String linkPattern = "<li>(?:<div\\s+class=\"\\S+\"><div"
            + "\\s+class=\"\\S+\">)*\\s*<h3><a\\s+href=\"(.*?)\"";
    /**
     * The greedy .* picks the last link labelled Next.
     */
    public final static String nextPagePattern =
            "<html.*href=\"(.*?)\">Next";
    /**
     * Group 1 is the trimmed text between "of about" and "for".
     */
    public final static String resultCountPattern =
            "<div\\s+class=\"result_info\">.*?of\\s+about\\s*(.*?)\\s*for";
    public final static String charset = "ISO-8859-1";
    public final static String engineName = "Optuszoo";
}
