package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from Geona (http://geona.net) search engine.
 */
public class RegExGeona {
	
	public static final String kSEURL =
	"http://geona.net";
	
	/**
	 * The href is unquoted, so group 1 ends at the whitespace before CLASS.
	 */
	public static final String kRegEx = "(?:<BR>\\s*|<TD>)<A\\s+HREF=(.*?)\\s+CLASS=A0";
	
	public static final String kNoResultsRegEx = "Results\\s+\\d+\\-\\d+\\s+of\\s+(.*?)\\s+documents";

	public static final String kEncoding = "ISO-8859-1";

	public static final String kName = "Geona";
	
	}
