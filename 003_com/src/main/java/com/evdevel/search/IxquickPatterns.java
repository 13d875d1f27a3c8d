/*
 * Base URL, name, charset and regular expressions for one engine: a results region, each result,
 * links and the total count.
 */
package com.evdevel.search;

public class IxquickPatterns {
  public static final String baseUrl = "http://www.ixquick.com";
  public static final String engineName = "Ixquick";
  public static final String charset = "UTF-8";
  public static final String resultPattern = "<TD>\\s+<div[^>]*?>\\s*<FONT[^" +
      ">]*?>\\s+<a\\s+href=\"(.*?)\"[^>]*?" +
      ">\\s*(.*?)\\s*</a>(?:.*?<span\\s+" +
      "class=\"normaltext\">\\s*(.*?)\\s*<br>" +
      ")?";
  public static final String linkPattern = "<TD>\\s+<div[^>]*?>\\s*<FONT[^" +
      ">]*?>\\s+<a\\s+href=\"(.*?)\"[^>]*?" +
      ">";
  public static final String totalCountPattern = "from\\s+at\\s+least\\s+(.*?)\\s+matching";
  /**
   * Group 1 runs from the marked table to the first reltext font or the closing body tag; the
   * table attributes must match exactly, single spaces included.
   */
  public static final String resultBlockPattern = "<HTML.*<table width=\"100%\" border=\"0\"" +
      " cellspacing=\"0\" cellpadding=\"0\" id=\"horizontal_line\">" +
      "(.*?)(?:<font\\s+class=\"reltext\"|</body>)";
}
