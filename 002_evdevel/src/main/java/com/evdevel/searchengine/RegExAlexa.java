/*
 * Constants for one engine: base address, name, encoding, and patterns extracting result links,
 * the next-page link, the result count and a linked-sites count.
 */
package com.evdevel.searchengine;

public class RegExAlexa
{
    public static final String kSEUrl						= "http://www.alexa.com/";
	public static final String kName 						= "Alexa";
	public static final String kEncoding					= "UTF-8";
    

	/**
	 * An optional redirect prefix is skipped, and the link must be followed by isData="true".
	 */
	public static final String kRegEx 					= "href=\"(?:http://redirect.alexa.com/redirect[?])*([^\"]*?)(?:<\\S+)*\"\\s+isData=\"true\"";
	public static final String kNextRegEx 				= "<html.*<a href=\"(.*?)\"><img\\s+border=\"0\"\\s+align=\"absmiddle\"\\s+height=\"\\S+\"\\s+width=\"\\S+\"\\s+src=\"http[:]//client.alexa.com/ds/images/search_more_results[.]gif\">";
	public static final String kNoResultsRegEx 			= "</strong>\\s*of\\s+about\\s*<strong>(.*?)</strong>";
    public static final String kLinksCountRegEx			= "Sites&nbsp;(?:.*?)of(.*?)linked";
}
