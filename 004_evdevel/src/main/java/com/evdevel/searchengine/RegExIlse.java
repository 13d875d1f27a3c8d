/*
 * Holds a pattern that captures the url field of each result object in a JSON search response,
 * along with its encoding, host and name.
 */
package com.evdevel.searchengine;

public class RegExIlse {
	
	public static final String kRegEx = "\\{\"GsearchResultClass\"\\:[^>]*?\"url\"\\:\"([^\"]*?)\",";
	public static final String kEncoding = "UTF-8";
	public static final String kSEURL = "http://ajax.googleapis.com";
	public static final String kName = "Ilse";
	
}
