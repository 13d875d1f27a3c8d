/*
 * Supplies patterns where a results block is isolated first and each result link is then found
 * within it.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Sogou.
 */
public class SogouParser {
    /**
     * Group 1 ends at the left div, so anything after it is ignored.
     */
    public final static String resultsBlockPattern = "<div\\s+class=\"results\">(.*?)<div\\s+class=\"left\">";
    /**
     * Results may begin with either of two openings: a table with id 1 or an h3 with class pt. The
     * first anchor after that opening gives group 1.
     */
    public final static String resultPattern
     = "(?:<table\\s+border=\"0\"\\s+cellpadding=\"0\"\\s+cellspacing=\"0\"\\s+id=\"1\">\\s*<tr>\\s*"
       + "<td\\s+class=\"*f\"*>|<h3\\s+class=\"pt\">).*?<a[^>]*?href=\"([^\"]*?)\"[^>]*?>";
    public final static String nextPagePattern =
            "<a\\s+id=\"sogou_next\"\\s+href=\"(.*?)\"[^>]*?>";
    
    /**
     * The count is read from an HTML comment, not from visible text.
     */
    public final static String resultCountPattern =
            "<!\\-\\-resultbarnum\\:(.*?)\\-\\->";
    public final static String charset = "UTF-8";
    public final static String baseUrl = "http://www.sogou.com/web";
}
