/*
 * Patterns, URL and charset for one engine's result pages. Links are taken from the window.status
 * text in each result link's onmouseover handler rather than from its href.
 */
package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from Dogpile ("www.Dogpile.com") search engine.
 */
public class RegExDogpile {
	
	public static final String kSEURL = "http://www.dogpile.com/dogpile/ws/results";

	public static final String kEncoding = "UTF-8";
	
	public static final String kRegEx = 
		"<a\\s+id=\"[^\"]*?WebResult_ResultLink\"\\s+class=\"resultLink\"\\s+onmouseover=" +
		"[^>]*?window\\.status='(.*?)';return";
	
	public static final String kNextRegEx = "<html.*href=\"([^\"]*?)\">Next";

	/**
	 * Group 1 runs lazily from the relevance result group up to the first clear-both div, or up to
	 * </html> if no such div follows.
	 */
	public static final String kOmitSponsoredRegEx =		
		"<html.*<div\\s+id=\"icePage_SearchResults_ResultsRepeaterByRelevance_SearchResultGroup\">(.*?)(?:" +
		"<div\\s+style=\"clear\\:\\s+both\">|</html>)";

	public static final String kRegExAWR = "<a\\s+id=\"[^\"]*?WebResult_ResultLink\"\\s+class=\"resultLink\"\\s+onmouseover=" +
	"[^>]*?window\\.status='(.*?)';return[^>]*?>(.*?)</a>(?:.*?<span\\s+id=\"[^\"]*?WebResult_ListingDescription\">\\s*(.*?)" + 
	"\\s*</span>\\s*</div>)?";

	}
