/*
 * Patterns for one engine; group 1 captures a displayed result URL, the result block, the
 * next-page link or the count.
 */
package com.evdevel.searchengine;

public class RegExAlltheweb
{
    public static final String kRegEx  				= "<span\\s+class=\"resURL\">(.*?)</span>";
    /**
     * Greedy, so the block runs to the last closing html tag.
     */
    public static final String kExcludeSponsoredRegEx 	= "<div\\s+class=\"resultWell\">(.*)</html>";
    
    public static final String kNextRegEx  			= "Result\\sPage.*href=\"(?:http://\\S+[.](?:rds.yahoo)[.]\\S+?(?:/[*][*]))*(.*?)\"\\sclass=\"rnavLink\">Next</a>";

    public static final String kEncoding  			= "UTF-8";

    public static final String kNoResultsRegEx  	= "<span\\s+class=\"ofSoMany\">\\s*(.*?)\\s*</span>";
    public static final String kSEURL  				= "http://www.alltheweb.com/";

}
