/*
 * Charset, base URL, name and regular expressions for one engine, where results and promoted
 * entries both start with a LatinVar comment marker.
 */
package com.evdevel.search;

public class YaPatterns {
  public static final String linkPattern = "<!\\-\\-\\s+LatinVar\\:" +
      "(?:result|promo)\\:Start\\s+\\-\\->.*?<a\\s+class=[^\"]*?\"lgros[^\"]*?\"" +
      "\\s+href=[^\"]*?\"" +
      "(.*?)\"\\s+target=[^\"]*?\"_blank[^\"]*?\">";
  /**
   * Group 3, the desc link text, is optional, and every match must close with </p>.
   */
  public static final String resultPattern = "<!\\-\\-\\s+LatinVar\\:(?:result|p" +
      "romo)\\:Start\\s+\\-\\->.*?<a\\s+class=[^\"]*?\"lgros[^\"]*?\"" +
      "\\s+href=[^\"]*?\"" +
      "(.*?)\"\\s+target=[^\"]*?\"_blank[^\"]*?\">(.*?)" +
      "</a>.*?(?:<br\\s+/>\\s*<a[^>]*?class=" +
      "[^\"]*?\"desc[^\"]*?\"[^>]*?>(.*?)</a><b" +
      "r\\s+/>.*?)?</p>";
  /**
   * Unlike the other next-page patterns here, <html.*? is lazy and the href cannot cross a tag, so
   * the first siguiente link wins rather than the last.
   */
  public static final String nextPagePattern = "<html.*?href=" +
      "\"([^<]*?)\"\\s+class=\"siguie" +
      "nte\">siguiente";
  public static final String totalCountPattern = "Sitios\\s+Web\\s+Encontrados" +
      "\\:</strong>\\s+<span\\s+class" +
      "=\"gris2\"><strong>(.*?)\\s+sitios";
  public static final String charset = "UTF-8";
  public static final String baseUrl = "http://busca.ya.com/search";
  public static final String engineName = "Ya";
}
