/*
 * Base addresses for several regional sites, two page encodings, and patterns for result links,
 * the next-page link and the result count.
 */
package com.evdevel.searchengine;

public class RegExAltavista
{
    public static final String kSEUrl						= "http://www.altavista.com";
    public static final String kSEUrlDe						= "http://de.altavista.com";
    public static final String kSEUrlCaFr					= "http://ca-fr.altavista.com";
    public static final String kSEUrlBeFr					= "http://be-fr.altavista.com";
	public static final String kName 						= "Altavista";
	public static final String kNextRegEx 					= "<html.*<a\\s+href\\s*=\\s*\"\\S+[*][*](.*?)\".*&gt;&gt;</a></b>";
	public static final String kEncoding					= "UTF-8";
	public static final String kEncodingFR					= "ISO-8859-1";
    

	public static final String kRegEx 						= "<a\\s+class='res'\\s+href='(?:http://\\S+[.](?:rds[.]yahoo)[.]\\S+?(?:/[*][*]))*(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|smartadserver|searchtrack|mediaplex|decideinteractive|eqtracking)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526RURL%253D|%252526mpro%25253d|123456%25253f|%252526r%25253D))*(?:\\S+/[*])*(.*?)(?:'>|%26y=|b\\d+)";
    public static final String kNoResultsRegEx 			= "#999999'\">AltaVista\\s+\\S+\\s+(.*?)\\s+\\D+";
}
