/*
 * Base URL, charset, name and regular expressions for one engine: results region after the
 * PUBLICIDADE label, each result, links, count and next page.
 */
package com.evdevel.search;

public class TakitudoPatterns {
  public static final String baseUrl = "http://takitudo.com/";
  public static final String resultBlockPattern = "<html.*PUBLICIDADE\\s*</font>(.*?)</" +
      "html>";
  /**
   * Group 3 ends at the next </p>, so a closing </font> before it stays in the captured text.
   */
  public static final String resultPattern = "<p\\s+style=[^>]*?><font\\s+face" +
      "=\"Arial\"\\s+color=\"#000080\"><a\\s+targe" +
      "t=\"_blank\"\\s+href=\"(.*?)\">(.*?)</a>" +
      "(?:.*?<p\\s+style=\"margin\\-left\\:\\s*5px;\\s*margin\\-top\\:" +
      "\\s*0px;\\s*margin\\-bottom\\:\\s*2px\"><font\\s+face=\"Ar" +
      "ial\"\\s+size=\"2\">(.*?)</p>)?";
  public static final String linkPattern = "<p\\s+style=[^>]*?><font\\s+face" +
      "=\"Arial\"\\s+color=\"#000080\"><a\\s+targe" +
      "t=\"_blank\"\\s+href=\"(.*?)\">";
  /**
   * The trailing \s+ makes the lazy group stop at the first whitespace instead of matching
   * nothing.
   */
  public static final String totalCountPattern = "Resultados[:]\\s+\\d+\\s+a\\s+\\d+" +
      "\\s+de\\s+(.*?)\\s+";
  public static final String nextPagePattern = "<html.*href=\"(.*?)\"><fon" +
      "t\\s+color=\"[^\"]*?\">Seguinte";
  public static final String charset = "ISO-8859-1";
  public static final String engineName = "Takitudo";
}
