/*
 * Metacrawler constants for English and German pages; the result and link patterns read the URL
 * from the onMouseOver window.status string rather than the href, with title and optional
 * description as groups 2 and 3.
 */
package com.evdevel.search;

public class MetacrawlerEngine
{

  public MetacrawlerEngine ()
  {
  }

  public static final String siteUrl = "http://www.metacrawler.com";
  public static final String mirrorUrl = "http://s3.metacrawler.de";
  public static final String engineName = "Metacrawler";
  public static final String encoding = "UTF-8";
  public static final String charset = "ISO-8859-1";
  
  // $1- link url, $2 - link title, $3 - description
  public static final String resultPattern = 
      "<a\\s+id=[^>]*?class=\"resultsLink[^\"]*?\"\\s+" +
      "onMouseOver=\"window\\.status='(.*?)'\\;return\\s+true\"\\s+" +
      "onMouseOut=\"window.status=[^>]*?>\\s*(.*?)\\s*</a>" +
      "(?:.*?<span\\s+id=\"[^\"]*?WebResult_ListingDescription\">\\s*(.*?)\\s*</span>" +
      "\\s*</span>)?";
  
  // $1- link url
  public static final String linkPattern = 
          "<a\\s+id=[^>]*?class=\"resultsLink[^\"]*?\"\\s+" +
          "onMouseOver=\"window\\.status='(.*?)'\\;return\\s+true\"\\s+" +
          "onMouseOut=\"window.status=";
  
  /**
   * Greedy <html.* selects the last link before "Next"; the id nextPagetop attribute is optional.
   */
  public static final String nextPagePattern =
      "<html.*href=\"([^>]*?)\"(?:\\s+id=\"nextPagetop\")*>Next";
  
  /**
   * Group 1 ends lazily at the first whitespace, &nbsp; or </span>, so "1 - 10 of 5,000 " gives
   * "5,000".
   */
  public static final String countPattern =
      "All\\s+Search\\s+Engines(?:&nbsp;)*\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)(?:\\s+|&nbsp;|</span>)";
  
  /**
   * Strips any prefix up to ?u= and any trailing ".." part from the shown URL.
   */
  public static final String displayUrlPattern =
      "<span\\s+class=\"gruen\">(?:\\S+[?]u=)*(.*?)(?:\\.\\.[^\"]*?)*</span>\\s+<span\\s+class=\"grauknorm\">";
  
  /**
   * Like nextPagePattern, the greedy prefix picks the last link tagged dublaulink before the
   * "&gt;&gt;" arrows.
   */
  public static final String pagerNextPattern =
      "<html.*href=\"(.*?)\"\\s+class=\"dublaulink\">&gt;&gt;";
  /**
   * For "1 - 10 von 1.234<", group 1 is "1.234".
   */
  public static final String germanCountPattern =
      "\\d+\\s+-\\s+\\S+\\s+von\\s+(.*?)<";
  
}
