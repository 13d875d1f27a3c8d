/*
 * Holds regular expressions for scraping Yahoo result pages, one set per page layout (the main
 * site, other country sites, Taiwan, Hong Kong, Poland, Brazil/Argentina, Japan and an inlinks
 * layout). In each pattern, capture group 1 carries the wanted value: a result URL, a next-page
 * link, a result count or a block of markup to search further. The link patterns first skip
 * optional redirect or tracking prefixes, so the capture starts at the real target address.
 */
package com.evdevel.searchengine;

public class RegExYahoo
{   
    /**
     * Because of the leading greedy "<html.*", backtracking settles on the last link on the page
     * whose text is followed by an escaped "&gt;".
     */
    public static final String kNextRegEx = "<html.*href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')>(?:<span>)*\\S+\\s*(?:<span>)*\\s*&gt;";
    
    /**
     * The lazy group 1 stops at the first quote, ampersand, "%253" or "%26y", so any query string
     * after the target URL is left out.
     */
    public static final String kRegExCountries = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|<h3><a\\s+class=\"yschttl\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F))*(?:\\S+/[*])*(.*?)(?:\"|&|%253|%26y)";
    
    /**
     * Unlike the country pattern, this one also stops at a plain "%26" and knows fewer tracking
     * hosts.
     */
    public static final String kRegExTaiwan = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<li>)*(?:<div>)*<a\\s+class=\\S+\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:yahoo|inktomi|imageinclude|pttf|wrs)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|EXP=\\d+/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|&|%26)";
    
    /**
     * With no "<html.*" prefix, this matches the first "pg-next" anchor, not the last.
     */
    public static final String kNextRegExYahooCom = "<a\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>";
    public static final String kNextRegExCountries = "<html.*(?:<div id=yschnxtb><big><a|<a\\s+id=\"pg\\-next\")\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>";
    public static final String kNextRegExBrAr = "<html.*<a\\s+id=\"pg-next\"\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>";
    
    // the string of regex (regular expression) that must be applied to get the results from Yahoo
    public static final String kRegEx = "http://myweb.search.yahoo.com/myresults/insertresult(?:.*?)&u=(.*?)&";
    
    /**
     * Group 1 takes the total in text such as "1 - 10 of about 5,000 for", giving "5,000".
     */
    public static final String kNoResultsRegEx = "<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+of\\s+(?:about\\s+)*(.*?)\\s+for";
    /**
     * The two lazy words between the range and group 1 are skipped whatever language they are in.
     */
    public static final String kNoResultsRegExCountries = "<p>\\s*\\d+\\s+.\\s+\\d+\\s+[^\"]*?\\s+[^\"]*?\\s+(.*?)\\s+";
    /**
     * A second href in the same tag, when there is one, is skipped, and so is any redirect prefix
     * ending in "**".
     */
    public static final String kRegExALM = "<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+[*][*])*(.*?)\"\\s*>";
    /**
     * Group 1 is the raw href, taken with no redirect stripping.
     */
    public static final String kNextRegExALM = "<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>";
    
    public static final String kNoRegExALM = "<strong>Inlinks\\s*(.*?)</strong>";
    
    // the string used to generate results for Yahoo groups
    public static final String kRegExYahooGroup = "<li(?:\\s+id=\"r\\d+\")*><div\\s+class=\"[^\"]*?\">(.*?)</li>";
    
    // the string used to generate results for Yahoo web
    public static final String kRegExYahoo = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|<h3><a\\s+class=\"yschttl\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d))*(?:\\S+/[*])*(.*?)(?:\"|&|%253|%26y)";
    
    // the string used to generate the text links
    public static final String kRegExYahooTextLinks = "<span\\s+class=url>(.*?)</span>";
    
    /**
     * Group 1 takes the web-results block up to the first of these end markers, and group 2
     * records which marker was found.
     */
    public static final String kRegExOmitSharedResults = "<div\\s+id=\"*yschweb\"*>(.*?)((<div\\s+(?:id|class)=\"*(?:alsotry\\s+bot|yschasouth|yschbbox)\"*>)|(class=\"pg\"))";
    
    public static final String kRegExOmitSharedResultsHK = "<div\\s+class=yschhd><h2>WEB\\s+RESULTS</h2></div>(.*?)<div\\s+id=\"mdle_kp\">";
    
    public static final String kRegExOmitSharedResultsPL = "<div\\s+id=\"*yschweb\"*>(.*?)</ol>";
    
    public static final String kRegExALMJapan = "<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\"\\s*>";
    
    public static final String kNextRegExALMJapan = "<big\\s+id=\"yschnxtb\"><a\\s+href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\">";
    
    public static final String kNoRegExALMJapan = "<strong>\\d+.*?\\d+</strong>[^<]*?<strong>(.*?)</strong>";
    
    /**
     * A trailing "#search" fragment is kept out of the captured URL.
     */
    public static final String kRegExALMJapanFindLP = "<div(?:\\s+class=\"\\S+\")*>(?:<h2>[^<]*?</h2>)*<h\\d+>+<a\\s+class=\"*yschttl\"*\\s+(?:id=\"\\S+\"\\s+)*href=\"(?:(?:http://|http%3A)\\S+[.](?:search.yahoo|yahoo)[.]\\S+?(?:/[*]-|/[*][*]|[?]u=))*(.*?)(?:#search[^\"]*?)*\"";
    
    public static final String kYahoo = "Yahoo";
}
