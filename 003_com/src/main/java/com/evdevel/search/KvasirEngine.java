/*
 * Kvasir constants: resultPattern captures URL, title and optional description, linkPattern only
 * the URL, nextPagePattern the "Neste" link and countPattern the hit total.
 */
package com.evdevel.search;

public class KvasirEngine
{
  public KvasirEngine ()
  {
  }

  public static final String siteUrl = "http://www.kvasir.no";
  /**
   * The repeated prefix removes redirect wrappers on kvasir, espotting, sol or tradedoubler hosts,
   * so group 1 keeps the target address.
   */
  public static final String resultPattern =
      "<li>\\s*<h3>\\s*<a\\s+class=\"noClick\"\\s+href=\"(?:http://\\S+[.](?:kvasir|espotting|sol|tradedoubler)[.]" + 
      "\\S+?(?:/n/|[?]url=http%3a%2f%2f|http://))*(.*?)\"\\s*>" +
      "(.*?)</a>(?:\\s*</h3>\\s+<p>(.*?)</p>)?";
  public static final String linkPattern =
     "<li>\\s*<h3>\\s*<a\\s+class=\"noClick\"\\s+href=\"" +
     "(?:http://\\S+[.](?:kvasir|espotting|sol|tradedoubler)[.]" +
     "\\S+?(?:/n/|[?]url=http%3a%2f%2f|http://))*(.*?)\"\\s*>";
  public static final String nextPagePattern =
     "<li\\s+class=\"neste\">\\s*<a\\s+href=\"(.*?)\">Neste";
  public static final String countPattern =
     "<span\\s+class=\"nettsok\">Netts&oslash;k</span>\\s+<span>(.*?)\\s*treff";
  public static final String charset = "UTF-8";
  public static final String engineName = "Kvasir";
  
}
