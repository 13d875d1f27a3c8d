/*
 * Patterns, URLs and names for two regional variants of one engine, with DK and FI suffixes
 * marking the variant-specific ones. The result patterns end the captured href at its first &,
 * which drops the trailing query parameters.
 */
package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from "Eniro" search engine.
 */
	public class RegExEniro {
	
		public static final String kSEUrlDK = "http://www.eniro.dk"; 
		
		/**
		 * Accepts h3 or h4 headings. The description is the text after the heading up to the next
		 * <br/>.
		 */
		public static final String kRegExEniroAWR = "<li>\\s*<h(?:3|4)>\\s*<a[^>]*?href=\"([^\"]*?)" +
		"(?:&[^\"]*?)*\">\\s*(.*?)\\s*</a>(?:.*?</h(?:3|4)>\\s*(.*?)\\s*<br\\s*/>)?";
	
		public static final String kRegExDKAWR = "<li>\\s+<h4><a\\s+href=\"(.*?)(?:&[^\"]*?)*\"\\s*>" +
		"(.*?)</a>(?:.*?<p>(.*?)</p>)?";
	
		public static final String kRegEx = "<li>\\s+<h4><a\\s+href=\"(.*?)(?:&[^\"]*?)*\""; 
	
		public static final String kNextRegEx = 
			// The link text may contain a non-breaking space before "&raquo;".
			"<html.*href=\"([^\"]*?)\"[^>]*?>N.[^<]*?(?:\\s+|&nbsp;)&raquo;";
	
		public static final String kNoResultsRegExDK =
			"<div\\s+id=\"main\\-results\"\\s+class=\"clearfix\">.*?<span>\\((.*?)\\)</span>";
		
		public static final String kNoResultsRegExEniro =
			"</h1>gav\\s*(.*?)\\s*tr.(?:.?)ffar";
	
		/**
		 * Group 1 is only the first web list, because the lazy group stops at its first </ul>.
		 */
		public static final String kOmitSponsoredRegExDK = 
			"<ul\\s+class=\"web\">(.*?)</ul>"; 
	
		public static final String kEncodingDK = "UTF-8";
	
		public static final String kEniro = "Eniro";
	
		public static final String kEniroFinland = "Eniro Finland";
		
		public static final String kSEUrlFI = "http://www.eniro.fi";
		
		public static final String kNoResultsRegExFI = 
			"<div\\s+class=\"header\">\\s+<h2>.*?<span>\\((.*?)\\)</span>";
	
		public static final String kNextRegExFI = "<html.*href=\"(.*?)\">Seuraava";
		
		}
