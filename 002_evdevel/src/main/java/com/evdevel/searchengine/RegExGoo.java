/*
 * Patterns for one engine whose pages use EUC-JP; the result count comes from an RN= HTML comment.
 */
package com.evdevel.searchengine;

public class RegExGoo
{
    /**
     * Redirect text up to DEST= is skipped, and the link ends at a quote or &no=.
     */
    public static final String kRegEx  					= "<li(?:\\s+style=\"[^\"]*?\")*>\\s*<div\\s+class=\"title\">\\s*<a\\s+(?:id=\"a\\d+\"\\s+)*href=\"(?:\\S+DEST=)*(.*?)(?:\"|&no=)";
    public static final String kExcludeSponsoredRegEx	= "<!--SEARCH-RESULTS-->(.*)";
    public static final String kNextRegEx  				= "<html.*href=\"(.*?)&from=next";
    public static final String kEncoding  				= "EUC-JP";

    public static final String kExtractNRRegEx  		= "<[!]--RN=(.*?)-->";
    
    public static final String kSEURL  					= "http://search.goo.ne.jp/";
}
