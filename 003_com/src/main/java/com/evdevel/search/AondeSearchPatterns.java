/*
 * Constants for scraping one search site: its base address, page charset, and regexes that yield
 * each result's link, title and snippet, the next-page link and the total result count.
 */
package com.evdevel.search;

public class AondeSearchPatterns {

   public final static String searchUrl = "http://busca.aonde.com/";

   public final static String encoding = "ISO-8859-1";

   /**
    * Group 1 is the link, with any ?url= redirect prefix and trailing &amp; parameters left out;
    * group 3, the snippet, is null when no paragraph follows.
    */
   public final static String resultWithSnippetPattern = "<div\\s+class=\"resultItem\">\\s+" +
         "<a\\s+href=\"(?:[^\"]*?\\?url=)*([^\"]*?)(?:&amp;[^\"]*?)*\"\\s+target=\"_blank\"\\s+rel=\"nofollow\"\\s+title=\".....[^\"]+?\"\\s+" +
         "style=\"font\\-size\\:\\s+\\d+px\">(.*?)</a>(?:.*?<p>\\s*(.*?)\\s*</p>)?";

   public final static String resultLinkPattern = "<div\\s+class=\"resultItem\">\\s+" +
         "<a\\s+href=\"(?:[^\"]*?\\?url=)*([^\"]*?)(?:&amp;[^\"]*?)*\"\\s+target=\"_blank\"\\s+rel=\"nofollow\"\\s+title=\".....[^\"]+?\"\\s+" +
         "style=\"font\\-size\\:\\s+\\d+px\">" ;


   public final static String nextPagePattern = "<html.*href='(.*?)'\\s+title='Pr.xima\\s+P.gina'>&gt;";

   public final static String resultCountPattern = "<html.*<strong>(.*?)</strong>\\s+resultados\\s+encontrados";

}
