/*
 * Holds patterns that match a results page in two forms: kRegEx for the link alone, and kRegExAWR,
 * which adds the title and snippet.
 */
package com.evdevel.searchengine;

public class RegExAzet
{
	public static final String kSEURL = "http://www.google.com";
	/**
	 * The outer non-capturing group consumes the result-block opening, any h2 or h3 heading and
	 * any /url?...q= or interstitial?url= prefix, so group 1 is the bare target, ending before
	 * &usg= or &ei= parameters in plain or &amp; form.
	 */
	public static final String kRegEx = "(?:(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
											"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
											"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
													"<a\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=|/url[?]q=)*)" +
														"([^>]*?)(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>)|" +
															"(?:&amp;ei=[^\"]*?)*usg=\\S+\">|\">)";
	
	/**
	 * Groups 2 and 3 add the link text and an optional snippet from the std div up to osl, cite,
	 * bl or <br>.
	 */
	public static final String kRegExAWR = "(?:(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
												"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
												"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
														"<a\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=|/url[?]q=)*)" +
															"([^>]*?)(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>)|" +
																"(?:&amp;ei=[^\"]*?)*usg=\\S+\">|\">)" +
									"(.*?)</a>" +
									"(?:" +
											"</h(?:3|2)>.*?<div class=std>(.*?)(?:<div class=osl>|<cite>|<div class=bl>|<br>)" +
									")?";
	
	public static final String kEncoding = "ISO-8859-1";
	public static final String kName = "Azet";
}
