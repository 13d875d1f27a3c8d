/*
 * Base URL, charset, name and link and result patterns for one engine's numbered result list.
 */
package com.evdevel.search;

public class NigmaPatterns {
  public static final String baseUrl = "http://nigma.ru";
  public static final String linkPattern = "<li value=\"\\d+\"[^>]*?>\\s+<div" +
      "\\s+class=\"snippet_title\">(?:\\s*<[^>]*?>)*\\s*<a\\s+targe" +
      "t=\"_blank\"\\s+href=\"([^\"]*?)\"";
  /**
   * Group 3 skips any leading anchors in the snippet and ends at </div> or <br/>; linkPattern
   * allows any tags before the anchor, resultPattern only img tags.
   */
  public static final String resultPattern = "<li\\s+value=\"\\d+\"[^>]*?>\\s+<d" +
      "iv\\s+class=\"snippet_title\">(?:\\s*<img[^>]*?>\\s*)*<a\\s" +
      "+target=\"_blank\"\\s+href=\"(.*?)\"[^>]*?>(.*?)" +
      "</a>(?:\\s*</div>\\s+<div class=\"snippe" +
      "t_text[^\"]*?\">(?:\\s*<a\\s+[^>]*?>.*?</" +
      "a>)*\\s*(.*?)\\s*(?:</div>|<br/>))?";
  public static final String charset = "UTF-8";
  public static final String engineName = "Nigma";
}
