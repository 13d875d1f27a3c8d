/*
 * Provides patterns for one engine's results and hit count.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Najdi.
 */
public class NajdiParser {
    /**
     * Unlike most base URLs here, this one includes the search path.
     */
    public final static String baseUrl = "http://www.najdi.si/search.jsp";
    public final static String linkPattern = 
      "<a\\s+class=\"serplinks\"[^>]*?href=\"(.*?)\">";
    
    /**
     * Group 3 is optional, but each match must reach a closing </li>. An item missing that tag
     * cannot match.
     */
    public final static String resultPattern = 
      "<a\\s+class=\"serplinks\"[^>]*?href=\"(.*?)\">(.*?)</a>.*?"
     +"(?:<div\\s+class=\"abstr\">\\s*(.*?)\\s*</div>.*?)?</li>";
    
    /**
     * Group 1 is the text after "od" up to the closing div.
     */
    public final static String resultCountPattern =
            "<div\\s+class=\"search_res_web_data\">.*?od\\s+(.*?)\\s*</div>";
    public final static String charset = "UTF-8";
    public final static String engineName = "Najdi";
}
