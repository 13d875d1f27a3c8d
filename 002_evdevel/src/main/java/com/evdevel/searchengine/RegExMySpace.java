/*
 * Patterns for one engine; kOmitSponsoredResultsRegEx greedily keeps all text after the Search
 * Results range heading.
 */
package com.evdevel.searchengine;

public class RegExMySpace
{
	public static final String kRegEx 				 	= "class=\"webResults\">\\s+<a\\s+href=\"(.*?)\"\\s+id=[^>]*?>";
    public static final String kNoResultsRegEx 			= "<span\\s+class=\"searchTerm\">\\d+\\-\\d+</span>\\s+of\\s+(.*?)\\s+results\\s+for";
    public static final String kOmitSponsoredResultsRegEx   = ">Search\\s+Results\\s+[(]\\s*\\d+-\\d+(.*)";
    public static final String kSEURL			  	 	= "http://searchservice.myspace.com";
    public static final String kEncoding		  	 	= "UTF-8";
}
