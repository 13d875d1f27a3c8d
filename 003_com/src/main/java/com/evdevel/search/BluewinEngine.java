/*
 * Constants for reading Google AJAX web-search JSON under the Bluewin name; in each pattern, group
 * 1 is a result URL.
 */
package com.evdevel.search;

public class BluewinEngine
{

  public BluewinEngine ()
  {
  }

  public static final String siteUrl = "http://ajax.googleapis.com";
  public static final String linkPattern = "GwebSearch\",.*?,\"url\"\\:\"([^\"]*?)\",";
  /**
   * The content group is optional, so group 3 may be null.
   */
  public static final String resultPattern =
      "GwebSearch\",.*?,\"url\"\\:\"([^\"]*?)\",.*?\"title\"\\:" +
      "\"([^\"]*?)\",(?:.*?\"content\"\\:\"(.*?)\")?";
  public static final String charset = "ISO-8859-1";
  public static final String engineName = "Bluewin";
  
}
