/*
 * Geona constants: linkPattern's group 1 takes the unquoted HREF value before CLASS=A0, and
 * countPattern's group 1 takes the total after "of".
 */
package com.evdevel.search;

public class GeonaEngine
{

  public GeonaEngine ()
  {
  }

  public static final String siteUrl = "http://geona.net";
  public static final String linkPattern = "(?:<BR>\\s*|<TD>)<A\\s+HREF=(.*?)\\s+CLASS=A0";
  public static final String countPattern = "Results\\s+\\d+\\-\\d+\\s+of\\s+(.*?)\\s+documents";
  public static final String charset = "ISO-8859-1";
  public static final String engineName = "Geona";
}
