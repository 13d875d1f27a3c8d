/*
 * Holds two Google result patterns plus the address, the encoding and the engine name Azet as
 * given; both patterns accept several markup forms of a result block.
 */
package com.evdevel.search;

public class GooglePatterns {

    public static final String siteUrl = "http://www.google.com";

    /**
     * Group 1 is the address after any /url?...q= or interstitial?url= prefix, without trailing
     * usg or ei parameters; group 2 is the title, and group 3 is the optional snippet ending at
     * the first osl, cite, bl or br marker.
     */
    public static final String resultPattern = "(?:(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=|/url[?]q=)*)([^>]*?)(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>)|(?:&amp;ei=[^\"]*?)*usg=\\S+\">|\">)(.*?)</a>(?:</h(?:3|2)>.*?<div class=std>(.*?)(?:<div class=osl>|<cite>|<div class=bl>|<br>))?";

    /**
     * Has one capture group, the address. It also accepts a bare p start, id attributes, 16px
     * margins, any text before the heading and sa=U endings.
     */
    public static final String resultPatternAlt = "(?:(?:(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:(?:3em|16px)\")?\"*(?:\\s+id=[^>]*?)*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?).*?(?:\\s*<h(?:3|2)\\s+class=\"*r[^\"]*?\"*>)*|<p>)<a\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=|/url[?]q=)*)([^>]*?)(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>)|(?:&amp;ei=[^\"]*?)*usg=\\S+\">|&(?:amp;)*sa=U\\S+\"[^>]*?>|\">)";

    public static final String encoding = "ISO-8859-1";

    public static final String engineName = "Azet";
}
