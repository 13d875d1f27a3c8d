/*
 * Defines patterns for one engine whose result hrefs may pass through redirect hosts. The patterns
 * strip those prefixes so the capture holds the target.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Kvasir.
 */
public class KvasirParser {
    public final static String baseUrl = "http://www.kvasir.no";
    public final static String resultPattern =
            "<li>\\s*<h3>\\s*<a\\s+class=\"noClick\"\\s+href=\"(?:http://\\S+"
            + "[.](?:kvasir|espotting|sol|tradedoubler)[.]\\S+?(?:/n/|[?]url="
            + "http%3a%2f%2f|http://))*([^\"]*?)\"\\s*>(.*?)</a>(?:(?:(?!<li>\\s*<h3>).)*?<p>\\s*(.*?)\\s*</p>)?";
    public final static String linkPattern =
            "<li>\\s*<h3>\\s*<a\\s+class=\"noClick\"\\s+href=\"(?:http://\\S+"
            + "[.](?:kvasir|espotting|sol|tradedoubler)[.]\\S+?(?:/n/|[?]url="
            + "http%3a%2f%2f|http://))*([^\"]*?)\"\\s*>";
    /**
     * Takes the last link labelled &gt; or Neste.
     */
    public final static String nextPagePattern =
            "<html.*href=\"(.*?)\">(?:&gt;|Neste)";
    /**
     * Group 1 is the text before "treff" in the hitCount span.
     */
    public final static String resultCountPattern =
            "<span\\s+class=\"hitCount\">(.*?)\\s+treff</span>";
    /**
     * Charset names are matched without regard to case, so the lower-case spelling is accepted.
     */
    public final static String charset = "iso-8859-1";
    public final static String engineName = "Gulesider";
}
