/*
 * Constants for one engine whose result links are read from window.status text in onMouseOver
 * handlers.
 */
package com.evdevel.searchengine;

public class RegExDogpile
{
    public static final String kSEUrl						= "http://www.dogpile.com";
	public static final String kName 						= "Dogpile";
	public static final String kEncoding					= "UTF-8";
    

	public static final String kRegEx 					= "onMouseOver=\"window.status='(.*?)'";
	public static final String kNextRegEx 				= "<html.*href=\"(.*?)\">Next";
    public static final String kNoResultsRegEx 			= "<B>\\s+\\d+\\s+[-]\\s+\\d+\\s+<[/]B>\\s+of\\s+(.*?)\\s+from\\s+All\\s+Search\\s+Engines";
    
    /**
     * Captures from <html up to the first right-rail heading, so content from that heading on is
     * left out.
     */
    public static final String kOmitSponsoredRegEx 		= "<html(.*?)class=\"rightRailTitle\">Are\\s+you\\s+looking\\s+for";
}
