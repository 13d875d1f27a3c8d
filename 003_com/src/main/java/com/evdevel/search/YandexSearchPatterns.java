/*
 * Regular expressions and settings for scraping one search engine's result pages, matching results
 * by their class, tabindex and onmousedown attributes.
 */
package com.evdevel.search;

public class YandexSearchPatterns {

    public static final String baseUrl =  "http://yandex.ru";

    public static final String engineName = "Yandex";

    public static final String charset = "UTF-8";

    /* link, title and description of a result */
    public static final String resultLinkPattern =
            "<a\\s+class=\"[^\"]*?\"\\s+"
           +"tabindex=\"\\d+\"\\s+"
           +"href=\"([^\"]*?)\"\\s+onmousedown=[^>]*?>";

    /**
     * Group 1 is the link, group 2 the title and group 3 the text of the kk div. Unlike the
     * optional descriptions in the other pattern sets, this part is required for a match.
     */
    public static final String resultPatternWithDescription =
            "<a\\s+class=\"[^\"]*?\"\\s+"
           +"tabindex=\"\\d+\"\\s+"
           +"href=\"([^\"]*?)\"\\s+onmousedown=[^>]*?>(.*?)</a>"
           +".*?"
           +"<div\\s+class=\"kk\">\\s*(.*?)\\s*</div>.*?</span>\\s*</div>\\s*(?:</div>|</li>)";

    /* link of the next results page */
    public static final String nextPagePattern = "<a\\s+id=\"next_page\"\\s+class=\"b\\-pager__next\"\\s+href=\"(.*?)\"";

}
