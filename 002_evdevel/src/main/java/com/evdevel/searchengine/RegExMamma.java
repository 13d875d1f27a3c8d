/*
 * Patterns for one engine whose result links appear in dest= parameters.
 */
package com.evdevel.searchengine;

public class RegExMamma
{
    public static final String kSEUrl						= "http://www.mamma.com";
	public static final String kName 						= "Mamma";
	public static final String kEncoding					= "UTF-8";
    

	/**
	 * Redirect prefixes from the listed hosts are skipped up to encoded markers like %26u%3D, and
	 * the link ends at the first &.
	 */
	public static final String kRegEx 					= "<a\\s+id=MR.*?dest=(?:\\S*http\\S+[.](?:mamma|ask|business|looksmart|infospace|inktomi)[.]\\S+?(?:%26u%3D|%26bdcu%3D|%3Bts%3D%7C|%26rawto%3D|%26u%3D))*(.*?)(?:&)";
	public static final String kNextRegEx 				= "</a>\\s*\\[<a\\s+href=\"(.*?)\"";
    public static final String kNoResultsRegEx 			= "</b>\\s*1-\\d+\\s+of\\s+(.*?)\\s+for\\s+<b>";
    
}
