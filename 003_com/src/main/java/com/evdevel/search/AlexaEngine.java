/*
 * Alexa constants: base URL, charset and regexes whose group 1 captures a listed site, the next
 * page's href or the total count.
 */
package com.evdevel.search;

public class AlexaEngine
{
  public AlexaEngine ()
  {
  }

  public static final String siteUrl = "http://www.alexa.com/";
  public static final String engineName = "Alexa";
  public static final String charset = "UTF-8";
  /**
   * Any href prefix ending in /siteinfo/ is skipped, so "/siteinfo/abc.com" gives "abc.com".
   */
  public static final String linkPattern = 
          "<div\\s+class=\"site\\-listing\">\\s*" +
          "<a\\s+href=\"(?:[^\"]*?/siteinfo/)*(.*?)\"[^>]*?>";
  public static final String nextPagePattern =
      "<html.*href='(.*?)'>Next";
  
  public static final String countPattern = 
      "\\d+\\s+(?:\\-|to)\\s+\\d+\\s+out\\s+of\\s+" +
      "(.*?)\\s+sites";
  
}
