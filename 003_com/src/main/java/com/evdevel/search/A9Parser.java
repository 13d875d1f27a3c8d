/*
 * Holds the regular-expression source strings and request settings for reading one engine's result
 * page. Each pattern is a Java-escaped string that must be compiled before use, and the wanted
 * value comes out in capture group 1.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from a9.
 */
public class A9Parser {
    /**
     * Group 1 takes the count text up to the first whitespace after the count div.
     */
    public final static String resultCountPattern =
            "<div\\s+class=\"resResultCount\">(.*?)\\s+";
    public final static String linkPattern =
            "\"\\s+href=\"(.*?)\"\\s+target";
    /**
     * Group 1 is the result URL. The trailing repeatable group keeps an encoded query tail
     * starting with %3FSubscriptionId out of the capture.
     */
    public final static String resultPattern =
            "<div\\s+class=\"resBlockHead\">\\d*\\s*<a\\s+onclick=\"return\\s+lck\\(event\\)\"\\s+"
            + "onmousedown=\"return\\s+lck\\(event\\)\"(?:\\s+target=\"[^\"]*?\")*\\s+href=\"(.*?)"
            + "(?:%3FSubscriptionId[^\"]*?)*\"";
        
    public final static String baseUrl = "http://a9.com";
    public final static String engineName = "A9";
    public final static String charset = "UTF-8";
}
