/*
 * Host, charset, name and patterns for result links, the next link and the total found.
 */
package com.evdevel.searchengine;

public class RegExSeznam	{
	public static final String kSEURL = "http://search.seznam.cz";
	public static final String kRegEx = "<table\\s+class=\"result\">.*?<a\\s+href=\"(.*?)\"\\s+[^>]*?onMouseDown=";
	/**
	 * Because of the greedy .*, this selects the last next-class span in the body.
	 */
	public static final String kNextRegEx = "<body.*<span\\s+class=\"next\">\\s*<a\\s+href=\"([^\"]*?)\">";
	public static final String kNoResultsRegEx = "<div\\s+id=\"counts\">\\s+<span\\s+class=\"zobrazuji\">Zobrazujeme\\s+\\d+\\s+\\-\\s+\\d+\\s+z\\s+(.*?)\\s+nalez";
	public static final String kEncoding = "UTF-8";
	public static final String kName = "Seznam";
}
