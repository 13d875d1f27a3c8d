package com.evdevel.searchengine;

public class RegExNetscape
{
    /**
     * Group 1 ends at the first "&amp;" or quote, and "property="f:title"" must follow it, so that
     * only title links match.
     */
    public static final String kRegEx  					= "<li\\s+about=\"r\\d+\">\\s*(?:<div\\s+class=\"indent\">|<span class=\"mimetype\">[^\"]*?</span>)*<a\\s+class=\"find\"(?:\\s+target='_blank')*\\s+href=\"(?:\\S*clickedItemURN=)*(.*?)(?:&amp;\\S*|\")\\s+property=\"f\\:title\"" ;
    public static final String kExcludeSponsoredRegEx 	= "<!--SEARCH-RESULTS-->(.*)";
    
    public static final String kNextRegEx  				= "Result\\sPage.*href=\"(?:http://\\S+[.](?:rds.yahoo)[.]\\S+?(?:/[*][*]))*(.*?)\"\\sclass=\"rnavLink\">Next</a>";
    public static final String kEncoding  				= "UTF-8";

    public static final String kNoResultsRegEx  		= "Results&nbsp;<b>1</b>\\s+-\\s+<b>\\d+</b>&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";

    public static final String kSEURL  					= "http://search.netscape.com/";
}
