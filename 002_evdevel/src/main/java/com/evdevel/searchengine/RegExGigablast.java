/*
 * Patterns for two page layouts, the plain set and the AWR-suffixed set, each giving result links,
 * the next-page link and the result count.
 */
package com.evdevel.searchengine;

public class RegExGigablast
{
    public static final String kNoResultsRegEx  		= "of\\s+about\\s*<b>(.*?)</b>";
    public static final String kSEURL					= "http://www.gigablast.com";
    public static final String kNextRegEx  				= "<center>(?:<a\\s*href=\".*\"><b><font\\s+size=[+]0>.*)*\\s*<a\\s+href=\"(.*?)\"><b><font\\s+size=[+]0>Next";
    public static final String kName					= "Gigablast";
    public static final String kEncoding				= "UTF-8";

    public static final String kRegEx  					= "\\s+<a\\s+href=http[:]//([^<]*?)><font\\s+size=[+]0>";
    
    public static final String kNextRegExAWR  			= "<html.*class=\"navigation\\-next\"><a\\s+class=\"navigation\"\\s+href=\"(.*?)\">\\s+Next";
    
    public static final String kRegExAWR  				= "<a\\s+class=\"result\\-title\"\\s+href=\"(.*?)\">";

    public static final String kNoResultsRegExAWR 		= "Results\\s+<b>\\d+</b>\\s+to\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for";
}
