/*
 * Constants for scraping one engine's result pages; the patterns capture result links, the
 * next-page link and the result total.
 */
package com.evdevel.searchengine;

public class RegExFireball {
   
	public final static String kSEURL = "http://suche.fireball.de";
	public final static String kName = "Fireball";
	public static final String kEncoding = "UTF-8";
	/**
	 * Any number of leading redirect prefixes are skipped, so group 1 holds only the target URL.
	 */
	public final static String kRegEx = "<div\\s+class=\"serpgreycont\"(?:[^>]*?)>\\s*<a\\s+class=\"head\"\\s+href=\"(?:http://\\S+[.](?:yahoo|searchtrack|inktomi)[.]\\S+?(?:/[*]-|u=|%26RURL%3D|[?]u=))*(.*?)\"";
	public final static String kNextRegEx  = "<html.*href=\"(.*?)\"(?:\\s+class=\"nav\")*>Vorw&auml;rts</a>";
	public final static String kExtractNrLinksRegEx = "</strong>\\s*von\\s*(.*?)\\s*deutsch";
	
}
