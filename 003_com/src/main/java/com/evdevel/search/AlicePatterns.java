/*
 * Engine name, page charset, base URL and regular expressions for scraping one engine's result
 * pages.
 */
package com.evdevel.search;

public class AlicePatterns {
  public static final String engineName = "Alice";
  public static final String charset = "ISO-8859-1";
  public static final String baseUrl = "http://rechercher.aliceadsl.fr/";
  /**
   * Group 1 is the href and group 2 the link text; the optional tail adds group 3, which stays
   * null when it is absent.
   */
  public static final String resultPattern = "<p>\\s+<a\\s+href=\"(.*?)\"\\s+" +
      "class=\"[^\"]*?\">(.*?)</a>(?:.*?<br>(" +
      ".*?)<br><span)?";
  public static final String linkPattern = "<p>\\s+<a\\s+href=\"(.*?)\"\\s+" +
      "class=\"[^\"]*?\">";
  public static final String totalCountPattern = "de\\s+r.sultats\\:\\s+<span\\s+class=" +
      "\"RED\">(.*?)\\s+</span>";
}
