/*
 * Holds base URLs, encodings and patterns for one search engine.
 */
package com.evdevel.searchengine;

public class RegExAltavista
{
	public static final String kSEUrl = "http://www.altavista.com";
	public static final String kSEUrlDe = "http://de.altavista.com";
	public static final String kSEUrlCaFr = "http://ca-fr.altavista.com";
	public static final String kSEUrlBeFr = "http://be-fr.altavista.com";
	public static final String kSEUrlEs = "http://es.altavista.com";
	public static final String kSEUrlReferrers = "http://siteexplorer.search.yahoo.com";
	public static final String kSEUrlFLP = "http://us.yhs4.search.yahoo.com";
	public static final String kName = "Altavista";
	public static final String kEncoding = "UTF-8";
	public static final String kEncodingFR = "ISO-8859-1";
	public static final String kRegEx = "<a\\s+class='res'\\s+href=.*?<span class=ngrn>(.*?)(?:\\.\\..*?)*</span>";
	public static final String kNextRegEx = "<body.*href\\s*=\\s*\"\\S+[/][*][*](.*?)\"[^>]*?>[^<]*?&gt;&gt;</a></b>";
	/**
	 * Captures from the second word after the name up to whitespace followed by a non-digit.
	 */
	public static final String kNoResultsRegEx = "(?:class=lbl|#999999'\")>AltaVista\\s+\\S+\\s+(.*?)\\s+\\D+";
}
