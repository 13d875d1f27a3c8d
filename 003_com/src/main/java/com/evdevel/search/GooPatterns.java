/*
 * Charset, base URL and regular expressions for one engine: a block between comment markers, each
 * result, links, and a count read from an HTML comment.
 */
package com.evdevel.search;

public class GooPatterns {
  /**
   * The (?!</a>) and (?!<div class="res">) guards keep the title and the gap before <p> from
   * running into the next anchor or the next result.
   */
  public static final String resultPattern = "<div\\s+class=\"res\">\\s+.*?" +
      "<a[^>]*?\\s+href=\"" +
      "([^\"]*?)\"[^>]*?onclick=\"return\\s+cc\\('search',this,'\\d+'\\)" +
      "\"\\s+class=\"link\"\\s*>((?:(?!</a>).)*?)</a>(?:(?!<div\\s+class=\"res\">).)*?<p>(.*?)</p>";
  public static final String linkPattern = "<div\\s+class=\"res\">\\s+.*?<a[^>]*?\\s+" +
      "href=\"([^\"]*?)(?:%26sitesearch%3D[^\"]*?|&sitesearch=[^\"]*?)*\"[^>]*?onclick=\"return\\s+cc\\('search'," +
      "this,'\\d+'\\)\"\\s+class=\"link\"\\s*>";
  public static final String resultsBlockPattern = "<\\!--SEARCH-RESULTS-->(.*)<\\!--" +
      "/SEARCH-RESULTS-->";
  public static final String resultCountPattern = "<\\!--RN=(.*?)-->";
  public static final String charset = "EUC-JP";
  public static final String baseUrl = "http://search.goo.ne.jp/";
}
