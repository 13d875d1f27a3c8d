package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: address, name, encoding, and patterns for result links,
 * the next page and the total.
 */
public class RegExVindex
{
	public static final String kSEURL = "http://www.vindex.nl";
	public static final String kName = "Vindex";
	public static final String kEncoding = "UTF-8";
	public static final String kRegEx = "<div\\s+class=\"organic\\-result\">\\s+<h3><a\\s+href=\"(?:[^\"]*?(?:[/][*][*]))*(.*?)\"";
	public static final String kNextRegEx = "<html.*href=\"(.*?)\">Volgende";
	public static final String kNoResultsRegEx = "Resultaten\\s+\\d+\\-\\d+\\s+van\\s+(.*?)\\s+voor";
}
