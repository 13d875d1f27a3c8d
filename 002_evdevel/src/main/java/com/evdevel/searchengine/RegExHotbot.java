package com.evdevel.searchengine;

/**
 * kRegExCommons skips the listed redirect hosts so that group 1 begins at the target URL. It ends
 * at "&amp;", a quote, or "%253f".
 */
public class RegExHotbot
{
    public static final String kSEUrl						= "http://www.hotbot.com/";
	public static final String kRegEx 						= "onmouseover=\"return\\s+sb\\('(.*?)'\\)";	
	public static final String kRegExCommons			    = "\\d+(?:[.]|\\s*)(?:&nbsp;\\s*|&#\\d+;</span>)*\\s*<a\\s+href\\s*=\\s*\"(?:http://\\S+[.](?:wc[.]ask|msn|looksmart|inktomi|yahoo|netbooster|ask)[.]\\S+(?:[|]|=[|]|g[?]|url=|u=|u[%]3d|/[*]|%26RURL%3D))*(?:http://\\S+[.](?:decideinteractive)[.]\\S+(?:e[%]25253F))*(.*?)(?:[&]amp;|\"|[%]253f)";
	public static final String kNextRegEx 					= "<html.*<a\\s+href\\s*=\\s*\"(.*?)\">(?:\\s+|<strong>)Next(?:\\s+|</strong>)";
    public static final String kNoResultsRegExUS  			= "[(]Showing\\s+Results\\s+1\\s+-\\s+\\S+\\s+\\S+\\s+(.*?)[)]";
    public static final String kNextRegExUK 				= "<html.*href=\"(.*?)\"(?:\\s+class=\"nav\")*>(?:Forward|Suivant|Verder)<";
    /**
     * This is the only next-link pattern with a greedy capture. It takes the last href on the page
     * that is followed by "Vorw&auml;rts".
     */
    public static final String kNextRegExDE 				= "<html.*href=\"(.*)\"\\s+.*(?:Vorw&auml;rts)</a>";
    public static final String kEncoding					= "UTF-8";
    
}
