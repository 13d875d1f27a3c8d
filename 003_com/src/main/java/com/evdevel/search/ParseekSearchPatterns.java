package com.evdevel.search;

public class ParseekSearchPatterns {

  public final static String searchUrl = "http://www.parseek.com/search/";

  /**
   * Pattern for matching a result with description.
   * field breakdown:
   * group(1) = url
   * group(2) title
   * group(3) description (might be null)
   */
  public final static String resultWithDescriptionPattern = "class=i\\s+>\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"[^>]*?>(.*?)</a>(?:.*?<div\\s+class=d\\s*>(.*?)</div>)?";

  /**
   * Pattern for matching a result link.
   * field breakdown:
   * group(1) = url
   */
  public final static String resultLinkPattern = "class=i\\s+>\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"" ;

  /**
   * Pattern for matching the link to the next page of results.
   * field breakdown:
   * group(1) = url
   */
  public final static String pageLinkPattern = "html.*href=\"(.*?)\"\\s+class=\"\">";

  public final static String  snippetPattern = "<span\\s+class=\"r\"\\s+>(.*?)</span>";

  public final static String encoding = "UTF-8";

  public final static String engineName = "Parseek";

}
