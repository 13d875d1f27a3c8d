/*
 * Base URL, name, charset and regular expressions for one engine's result pages.
 */
package com.evdevel.search;

public class FreenetPatterns {
  public static final String baseUrl = "http://suche.freenet.de/suche/";
  public static final String engineName = "Freenet";
  public static final String charset = "ISO-8859-1";
  /**
   * Group 1 is the href, group 2 the link text and group 3 the optional lineText span; linkPattern
   * repeats the same prefix but stops after the href, so both find the same anchors.
   */
  public static final String resultPattern = "<div\\s+class=\"resultTeaser\"[^>]*?>\\s+<d" +
      "iv\\s+class=\"clearBoth\"></div>\\s*<a\\s+class=" +
      "\"lineh\"[^>]*?\\s+href=\"(.*?)\">(.*?)" +
      "</a>(?:.*?<span\\s+class=\"lineText\">(.*?)" +
      "</span>)?";
  public static final String linkPattern = "<div\\s+class=\"resultTeaser\"[^>]*?>\\s+<d" +
      "iv\\s+class=\"clearBoth\"></div>\\s*<a\\s+class=" +
      "\"lineh\"[^>]*?\\s+href=\"(.*?)\">";
  /**
   * Matches the HTML entity "&auml;" literally, not the decoded character.
   */
  public static final String nextPagePattern = "<html.*<a[^>]*?class=\"forwar" +
      "dPageResults\"[^>]*?href=\"([^\"]*?)\">Vorw&auml;r" +
      "ts";
  public static final String totalCountPattern = "<div\\s+class=\"wordResults\"[^>]*?>" +
      "\\s*<span>(.*?)</span>";
}
