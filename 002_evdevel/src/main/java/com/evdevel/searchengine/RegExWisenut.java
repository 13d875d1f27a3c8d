package com.evdevel.searchengine;

/**
 * This class Wisenut specific parsing RegEx.
 */
public class RegExWisenut {
	/**
	 * SE URL, with no slash at the end.
	 */
	public static final String kSEURL = "http://www.wisenut.com";	
	// Find no result message.
	public static final String kNoResultsRegEx = "Results:</b>(.*?)document";	
	// Find next URL
	public static final String kNextRegEx = "<tr><td\\s+class=m1\\s+align=center>.*[<A.*/A>&nbsp;&nbsp;]+<A\\s+href=\"(.*?)\">\\[Next";	
	// Find local to GE result links.
	public static final String kRegEx = "</b>[.]\\s+<A\\s+href=\"(.*?)\">";
	/**
	 * SE name. The value keeps its leading space, so any exact comparison against it must include
	 * that space.
	 */
	public static final String kName = " Wisenut";	
	/**
	 * SE result encoding.
	 */
	public static final String kEncoding = "UTF-8";	
}
