/*
 * Keeps regular-expression strings for one engine's results, count and several next-page link
 * variants. The variants cover different labels and languages. The full and link-only result
 * patterns share the same opening.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from HotBot.
 */
public class HotBotParser {

    public final static String baseUrl = "http://www.hotbot.com/";
    /**
     * Group 1 is the quote-free href and group 2 the trimmed anchor text. Group 3 is optional text
     * after a <br/> that ends before a span whose class starts with grn.
     */
    public final static String resultPattern = "<p\\s+class=\"res\">.*?<a\\s+[^>]*?href=\"([^\"]*?)\""
            + "\\s+onmouseover=\"return[^>]*?>\\s*(.*?)\\s*</a>(?:.*?<br\\s*/>(.*?)<span\\s+class=\"grn)?";
    public final static String linkPattern = "<p\\s+class=\"res\">.*?<a\\s+[^>]*?href=\"([^\"]*?)\""
            + "\\s+onmouseover=\"return[^>]*?>";
    /**
     * Matches a numbered heading with id rs and captures its link.
     */
    public final static String firstResultPattern =
            "<h\\d+\\s+id=\"rs\">\\d+\\.\\s*<a\\s+href=\"(.*?)\">";

    public final static String nextPagePattern = "<html.*<a\\s+href\\s*=\\s*\"(.*?)\">(?:\\s+|<strong>)Next(?:\\s+|</strong>)";
      
    /**
     * The literal 1 limits this to the first page. For "(Showing Results 1 - 10 of 1,234)" the two
     * \S+ consume "10" and "of", leaving "1,234".
     */
    public final static String resultCountPattern =
            "[(]Showing\\s+Results\\s+1\\s+-\\s+\\S+\\s+\\S+\\s+(.*?)[)]";
    /**
     * Accepts any of several label words, and the class="nav" attribute is optional.
     */
    public final static String forwardPagePattern =
            "<html.*href=\"(.*?)\"(?:\\s+class=\"nav\")*>(?:Forward|Suivant|Verder|\\s*Next)";
    /**
     * Matches a link labelled with the German word for forward.
     */
    public final static String germanNextPagePattern =
            "<html.*href=\"(.*)\"\\s+.*(?:Vorw&auml;rts)</a>";
    public final static String charset = "UTF-8";
}
