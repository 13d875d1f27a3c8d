/*
 * Mamma constants; the result and link patterns skip any href prefix up to rawURL= and drop
 * trailing &-parameters, keeping the bare target URL.
 */
package com.evdevel.search;

public class MammaEngine
{

  public MammaEngine ()
  {
  }

  
  public static final String siteUrl = "http://www.mamma.com";
  public static final String engineName = "Mamma";
  public static final String charset = "UTF-8";
  
  // $1- link url, $2 - link title, $3 - description
  public static final String resultPattern = 
      "<div\\s+class=\"right\">\\s+<div\\s+class=\"t\"><a\\s+" +
      "href=\"(?:[^\"]*?[?]rawURL=)*([^\"]*?)(?:&[^\"]*?)*" +
      "\"[^>]*?>(.*?)</a>(?:.*?</div>\\s+<div class=\"d\">(.*?)</div>)?";
  
  // $1- link url
  public static final String linkPattern = "<div\\s+class=\"right\">\\s+" +
          "<div\\s+class=\"t\"><a\\s+href=\"(?:[^\"]*?[?]rawURL=)*([^\"]*?)(?:&[^\"]*?)*\"";
  
  /**
   * The greedy <table.* makes the last wrd link before a » character win.
   */
  public static final String nextPagePattern =
      "<table.*<a\\s+class='wrd'\\s+href='(.*?)'\\s*>&nbsp;.*?\u00bb";
  
}
