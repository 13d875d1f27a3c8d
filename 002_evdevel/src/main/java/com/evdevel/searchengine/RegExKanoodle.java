/*
 * Scraping constants for one engine's pages: base URL, encoding, and patterns whose group 1
 * captures links, next-page URL and total count.
 */
package com.evdevel.searchengine;

public class RegExKanoodle {
    // static String params
    public final static String kSEUrl = "http://www.kanoodle.com";
    public final static String kName = "Kanoodle";
    public final static String kEncoding = "UTF-8";

    // static String regular expressions
    public final static String kRegEx = "JavaScript:\\s+pop_window[(]'http://web.archive.org/web/[*]/(.*?)'[)];";
    public final static String kNextRegEx  = "<html.*href=\"(.*?)\">Next<a>";
    public final static String kNoResultsRegEx   = "</b>\\s+of\\s+about\\s+<b>(.*?)</b>";


}
