/*
 * Regexes, base URL and charset for parsing rows of one engine's result list.
 */
package com.evdevel.search;

public class InteriaPatterns {

    public static final String baseUrl = "http://google.interia.pl";
    public static final String resultWithDescription = "<div\\s+class=\"row\">.*?<a\\s+href=\"([^\"]*?)\">\\s*(.*?)\\s*</a>(?:.*?<div\\s+class=\"desc\">\\s*(.*?)\\s*</div>)?";
    public static final String resultLink = "<div\\s+class=\"row\">.*?<a\\s+href=\"(.*?)\">";
    public static final String nextLink = "<body.*<a\\s+[^>]*?href=\"(.*?)\">Nast.pna\\s+&raquo;";
    /**
     * The greedy (.*) spans from the first to the last <tbody><tr>, so group 1 holds everything
     * between those two markers.
     */
    public static final String resultSection = "<tbody><tr>(.*)<tbody><tr>";
    public static final String encoding = "UTF-8";
}
