/*
 * Groups regular-expression strings and fetch settings for one engine's result pages.
 * resultPattern yields URL, title and optional subtitle together. linkPattern matches the same
 * opening but yields only the URL. resultCountPattern reads the total.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Aeiou.
 */
public class AeiouParser {
    public final static String baseUrl = "http://www.aeiou.pt";
    /**
     * Group 1 is the URL read from the onmouseover status text rather than from href. Group 2 is
     * the anchor text. Group 3 is the optional h2 subtitle, and it stays null when that tail is
     * absent.
     */
    public final static String resultPattern =
            "<td\\s+class=\"pad2\\s+vtop\"[^>]*?>\\s+(?:<h1\\s+class=\"brd\">)?<a\\s+"
            + "href=[^>]*?onmouseover=\"window\\.status='(.*?)';[^>]*?>(.*?)"
            + "</a>(?:.*?<h2\\s+class=\"f12\\s+nb\\s+brd\">(.*?)</h2>.*?)?";
    public final static String linkPattern = "<td\\s+class=\"pad2\\s+vtop\"[^>]*?>"
            + "\\s+(?:<h1\\s+class=\"brd\">)?<a\\s+href=[^>]*?"
            + "onmouseover=\"window\\.status='(.*?)';[^>]*?>";
    /**
     * The reluctant <html.*? lets the count div sit anywhere after the html tag. Group 1 is the
     * text just before the word resultados.
     */
    public final static String resultCountPattern =
            "<html.*?<div\\s+class=\"cboth ptop[^\"]*?\">(.*?)\\s+resultados\\s+na\\s+pesquisa";
    public final static String charset = "UTF-8";
    public final static String engineName = "Aeiou";
}
