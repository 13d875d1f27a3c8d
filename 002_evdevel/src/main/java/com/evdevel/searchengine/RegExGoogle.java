/*
 * Patterns for web and blog result pages; group 1 captures a result link, the next-page link or a
 * result count.
 */
package com.evdevel.searchengine;

public class RegExGoogle
{
	/**
	 * Accepts either a bare div or li with class g or one with more attributes; the link comes
	 * from the h3 or h2 with class r, and [^>]*? keeps it inside that tag.
	 */
	public static final String kRegEx  					=  "(?:(?:<(?:div|li) class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h(?:3|2)\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)";
	
	public static final String kRegExBlog  				= "<a\\s+href=\"([^<]*?)\"\\s+id=\"p\\-\\d+\"";
	
    // of about 346,905,000
	public static final String kNoResultRegExBlog 		= "of\\s+about\\s+(.*?)\\s+";
    
	// <b>6</b> - <b>10</b> of <b>10</b>
	public static final String kNoResultRegExBlogALM 	= "Results\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+<b>(.*?)</b>";
	
    public static final String kNextRegEx  				= "class=b.*<a\\s+(?:[^>]*?)href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>(?:.*?nav_next.gif|<span\\s+id=nn>|<div\\s+id=nn>)";
	public static final String kNoResultsRegEx  		= "<b>\\d+</b>\\s*-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>";
    public final static String kSEUrl					= "http://www.google.com";
    public final static String kSEUrlBlog				= "http://blogsearch.google.com";
    public static final String kGoogle					= "Google";
    
}
