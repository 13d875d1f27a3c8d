package com.evdevel.search;

public class NetsprintSearchPatterns {


  /**
   * Pattern for matching a result with description.
   * field breakdown:
   * group(1) = url
   * group(2) title
   * group(3) description (might be null)
   */
  public final static String resultWithDescriptionPattern = "<h1><a\\s+target=\"_blank\"\\s+href=\"([^\"]*?)\">(.*?)</a>.*?(?:<p>\\s*(.*?)\\s*</p>.*?)?<p\\s+class=\"l\">";

  /**
   * Pattern for matching a result link.
   * field breakdown:
   * group(1) = url
   */
  public final static String resultLinkPattern = "<h1>\\s*<A\\s+(?:target=\"_blank\"\\s+)*href=\"(.*?)\"" ;

  /**
   * Pattern for matching the link to the next page of results.
   * field breakdown:
   * group(1) = url
   */
  public final static String nextPagePattern = "<html.*<a\\s+href=\"(.*?)\"\\s*>Nast\\S+pna";

  /**
   * Pattern for matching the result count
   */
  public final static String resultCountPattern = "<span>\\s*Wyniki\\s+\\d+\\s*-\\s*\\d+\\s*z\\s*<strong>(.*?)</strong>";

   public final static String  engineName = "Netsprint";

  /**
   * Search engine url
   */
  public final static String searchUrl = "http://www.netsprint.pl/serwis/";

  public final static String encoding = "UTF-8";

}
