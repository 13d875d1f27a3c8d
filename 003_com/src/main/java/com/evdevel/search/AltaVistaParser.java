/*
 * Collects host roots for several regional sites, two charsets, and the regular expressions that
 * read a result page. resultPattern yields a displayed URL, resultCountPattern yields the total,
 * and nextPagePattern yields the link to the following page. Which host and charset pair with
 * which page is left to the caller.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from AltaVista.
 */
public class AltaVistaParser {
    public final static String baseUrl = "http://www.altavista.com";
    public final static String germanBaseUrl = "http://de.altavista.com";
    public final static String canadaFrenchBaseUrl = "http://ca-fr.altavista.com";
    public final static String belgiumFrenchBaseUrl = "http://be-fr.altavista.com";
    public final static String spanishBaseUrl = "http://es.altavista.com";
    /**
     * Hosts on another domain, kept beside the regional roots.
     */
    public final static String yahooSiteExplorerBaseUrl = "http://siteexplorer.search.yahoo.com";
    public final static String yahooUsBaseUrl = "http://us.yhs4.search.yahoo.com";
    public final static String engineName = "Altavista";
    public final static String utf8Charset = "UTF-8";
    public final static String latin1Charset = "ISO-8859-1";
    public final static String resultPattern = "<a\\s+class='res'\\s+href=.*?"
            + "<span class=ngrn>(.*?)(?:\\.\\..*?)*</span>";
    public final static String nextPagePattern =
            "<body.*href\\s*=\\s*\"\\S+[/][*][*](.*?)\"[^>]*?>[^<]*?&gt;&gt;</a></b>";
    /**
     * Skips the word after AltaVista and captures the next token up to whitespace followed by
     * non-digits.
     */
    public final static String resultCountPattern =
            "(?:class=lbl|#999999'\")>AltaVista\\s+\\S+\\s+(.*?)\\s+\\D+";
}
