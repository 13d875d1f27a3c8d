/*
 * Patterns for one engine with regional variants: the default set, JP with Shift-JIS encoding, and
 * IT, FR, ES and UK; group 1 holds a result link, next-page link or count.
 */
package com.evdevel.searchengine;

public class RegExExcite
{
    public static final String kSEUrl						= "http://msxml.excite.com/";
	public static final String kRegEx 					= "class=\"resultsLink\"\\s+onmouseover='window.status=\"(.*?)\"";
	public static final String kNextRegEx 				= "<html.*href=\"(.*?)\"\\s+id=\"nextPagetop\">Next";
    public static final String kNoResultsRegExUS 		= "of\\s+(.*?)</td><td";
    public static final String kName 					= "Excite";
    public static final String kEncoding				= "UTF-8";
    public static final String kEncodingJP				= "Shift-JIS";
    
    public static final String kRegExJP					= "</FONT>\\s*(?:</div>|</blockquote>)\\s+<(?:div|blockquote)\\s+class=\"hit\">\\s+<a\\s+href=\"(.*?)\">";
    /**
     * [^"]*? keeps the capture inside one quoted href, and the greedy .* picks the last link
     * before a marker written as &gt;&gt;.
     */
    public static final String kNextRegExJP				= "<html.*<a\\s+href=\"([^\"]*?)\">[^<]*?&gt;&gt;";
    
    // Excite Italy
    public static final String kRegExIT					= "(?:</span>\\s+</li>|(?:<ul\\s+class=(?:'|\")results(?:'|\")>)*)\\s*<li>\\s*<a href=(?:'|\")(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:&u=))*(.*?)(?:'\\s+class='c_green'|'\\s+class='results'|\"\\s+class=\"results\")";
    public static final String kNextRegIT				= "<html.*href=(?:\"|')(.*?)(?:\"|')[^>]*?>successiva";
    
    /**
     * Same shape as the IT pattern, but the redirect prefix ends at ?url= instead of &u=.
     */
    public static final String kRegExFR					= "(?:</span>\\s+</li>|(?:<ul\\s+class=(?:'|\")results(?:'|\")>)*)\\s*<li>\\s*<a href=(?:'|\")(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:\\?url=))*(.*?)(?:'\\s+class='c_green'|'\\s+class='results'|\"\\s+class=\"results\")";
    public static final String kNextRegFR				= "<html.*href=(?:\"|')(.*?)(?:\"|')[^>]*?>suivant";
    public static final String kNextRegUK				= "<html.*href=(?:\"|')(.*?)(?:\"|')[^>]*?>next";
    
    public static final String kNoResultsRegExFR		= "<span\\s+class='ht'>\\d+\\s*\\-\\s*\\d+\\s+de\\s+(.*?)\\s+Resultats";
    
    /**
     * Only single-quoted hrefs match here, unlike the IT and FR patterns.
     */
    public static final String kRegExES					= "<li><a href='(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:&u=))*(.*?)(?:'\\s+class='c_green'|'\\s+class='results')";
    public static final String kNextRegES				= "<html.*href=(?:\"|')(.*?)(?:\"|')[^>]*?>siguiente";
    public static final String kNoResultsRegExES		= "<span\\s+class='ht'>\\d+\\s*\\-\\s*\\d+\\s+de\\s+(.*?)\\s+Resultados";
        
    // UK
    public static final String kRegExUK					= "</li>\\s*<li><a\\s+href='(.*?)'\\s+class='results'\\s+>";
}
