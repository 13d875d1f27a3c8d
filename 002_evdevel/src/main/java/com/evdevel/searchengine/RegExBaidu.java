/*
 * Patterns and two encodings for one engine; kOmitSponsoredResults captures the text from the
 * ScriptDiv div to the closing html tag.
 */
package com.evdevel.searchengine;

public class RegExBaidu
{	
	public static final String kNrResultsRegEx 			= "</td>\\s*<td\\s+align=\"right\"\\s+nowrap>(.*?)\\d+[.]";
	/**
	 * An optional bold font label and an optional onclick attribute may come before href; group 1
	 * is the quoted link.
	 */
	public static final String kRegEx 					= "<td\\s+class=f>\\s*(?:<font\\s+size=-1\\s+color=#\\S+><b>\\S+</b></font>)*<a(?:\\s+onclick=\"(?:[^\"]*?)\")*\\s+href=\"(.*?)\"\\s+";
	public static final String kNextRegEx 				= "<html.*<a\\s+href=(.*?)><font\\s+size=3>.*?</font></a></div><br>";
	public static final String kOmitSponsoredResults 	= "<html.*<DIV\\s+id=ScriptDiv>(.*?)</html>";
    public static final String kSEURL					= "http://www.baidu.com/";
    public static final String kName					= "Baidu";
    
    public static final String kEncoding				= "UTF-8";

    public static final String kEncodingChina 			= "gb2312";
}
