/*
 * Older base address, charset and regexes for a search results page: in resultLinkPattern group 1
 * is the href and group 2 the anchor's remaining attributes, while nextPagePattern captures the
 * next-page href as group 1.
 */
package com.evdevel.search;

public class GoogleLegacyPatterns {

   public final static String googleUrl = "http://www.google.com";

   public final static String encoding = "UTF-8";

   public final static String resultLinkPattern = "(?:<td\\s+valign=top>|<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
                                                  "\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+([^>]*?)>";

   public final static String nextPagePattern =  "<td\\s+nowrap\\s+class=b><a\\s+href=\"(.*?)\"><span><b>N[^<]*?ste";
}
