package com.evdevel.search;

public class YahooPatterns2 {

    public static final String engineName = "Yahoo";
    public static final String exportName = "Yahoo Export";
    public static final String domainExportName = "Yahoo Domain Export";
    public static final String redirectUrl = "<html.*href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')>(?:<span>)*\\S+\\s*(?:<span>)*\\s*&gt;";
    /**
     * Four alternative openings cover different result markup; the redirect skipper strips
     * prefixes from the listed tracking hosts, and group 1 stops at the first quote, &, %253 or
     * %26y.
     */
    public static final String webResultLink = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|<h3><a\\s+class=\"yschttl[^\"]*?\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F))*(?:\\S+/[*])*(.*?)(?:\"|&|%253|%26y)";
    /**
     * Group 1 is the cleaned URL up to a quote, & or %26, group 2 the title, and group 3 an abstr
     * or sm-abs div's text; the match must reach a url span.
     */
    public static final String webResultFull = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<li>)*(?:<div>)*<a\\s+class=\\S+\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\"|<div[^>]*?\\s+class=\"res[^\"]*?\"><div[^>]*?>.*?<h3><a\\s+class=\"yschttl[^\"]*?\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:yahoo|inktomi|imageinclude|pttf|wrs)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|EXP=\\d+/[*][*]))*(?:\\S+/[*])*([^\"]*?)(?:\"|&|%26)[^>]*?>(.*?)</a></h3>.*?(?:<div\\s+class=\"(?:abstr|sm\\-abs)\"[^>]*?>(.*?)</div>)*(?:<div[^>]*?>)*<span\\s+class=url>";
    /**
     * Unanchored, so it takes the first pg-next link; an optional pg class may sit between id and
     * href, and group 1 is the href without redirect prefixes.
     */
    public static final String nextPageLink = "<a[^>]*?\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>";
    /**
     * Accepts either a yschnxtb big-tag link or a pg-next link; the greedy <html.* prefix favours
     * the last one.
     */
    public static final String nextPageAltLink = "<html.*(?:<div id=yschnxtb><big><a|<a[^>]*?\\s+id=\"pg\\-next\")\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>";
    public static final String nextPageSimple = "<html.*<a[^>]*?\\s+id=\"pg-next\"\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>";
    /**
     * Group 1 is the u parameter value up to the next &, so a u parameter ending the string does
     * not match.
     */
    public static final String myWebResultUrl = "http://myweb.search.yahoo.com/myresults/insertresult(?:.*?)&u=(.*?)&";
    public static final String resultCount = "<strong\\s+id=\"resultCount\">(.*?)</strong>";
    /**
     * Group 1 is the whitespace-ended run after the range and one further word; for 1 - 10 di 500
     * followed by a space it is 500. The <html.* prefix picks the last range.
     */
    public static final String resultRange = "<html.*\\d+\\s+.\\s+\\d+\\s+[^\"]*?\\s*[^\"]*?\\s+(.*?)\\s+";
    public static final String infoTextRange = "<span\\s+id=\"infotext\">\\d+\\s+\\-\\s+\\d+\\s+di\\s+(.*?)\\s+";
    public static final String rangeText = "\\d+\\s+.\\s+\\d+\\s+[^\"]*?\\s+(.*?)\\s+";
    public static final String infoLink = "<td\\s+class=\"info\">\\s+<a\\s+href=\"(?:http://\\S+[*][*])*(.*?)\"[^>]*?>";
    public static final String nextLinkYsch = "<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>";
    public static final String lastNextLink = "<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next";
    public static final String siguienteLink = "<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"([^\"]*?)\">Siguiente";
    public static final String pagesCount = "<span class=\"btn\">(?:Pages|Inlinks)\\s*\\((.*?)\\)<i class=\"tl\">";
    public static final String pagesCountSpanish = "<span class=\"btn\">(?:P.ginas|Enlaces\\s+entrantes)\\s*\\((.*?)\\)<i class=\"tl\">";
    /**
     * Group 1 is the target URL with redirect prefixes stripped and any trailing &..., %2526... or
     * %26y... run dropped, group 2 the title, group 3 an optional abstract; unlike
     * resultWithAbstract, the match must end at </div></li>.
     */
    public static final String webResultDetailed = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex|searchtrack|tkqlhce)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d|%253B.%253F|%253Furl%253D))*(?:\\S+/[*])*(.*?)(?:&[^\"]*?|%2526[^\"]*?|%26y[^\"]*?)*\"[^>]*?>(.*?)</a></h3>.*?(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?</div></li>";
    /**
     * Same openings and redirect skipper, but group 1 stops at the first quote, &, %253 or %26y,
     * and group 2 is an optional ourl attribute value.
     */
    public static final String webResultWithOurl = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d))*(?:\\S+/[*])*(.*?)(?:\"|&|%253|%26y)(?:[^>]*?ourl=\"(.*?)\")*";
    /**
     * Group 1 is the result list between a res, WS2m, web or yschres container and the nearest
     * </ol>, yschpg div or </ul>.
     */
    public static final String resultsContainer = "<html.*(?:<div\\s+id=\"(?:res|WS2m|web)\">|<div id=yschres>)(.*?)(?:</ol>|<div id=yschpg>|</ul>)";
    public static final String resultItem = "<li(?:\\s+id=\"r\\d+\")*><div\\s+[^>]*?class=\"[^>]*?>(.*?)</div></li>";
    public static final String ourlResult = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")[^>]*?ourl=\"(.*?)\">(.*?)</a></h3>.*?(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?";
    public static final String resultWithAbstract = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\"[^>]*?>|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex|searchtrack|tkqlhce)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d|%253B.%253F|%253Furl%253D))*(?:\\S+/[*])*(.*?)(?:&[^\"]*?|%2526[^\"]*?|%26y[^\"]*?)*\"[^>]*?>(.*?)</a></h3>.*?(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?";
    public static final String spanUrl = "<span\\s+class=url>(.*?)</span>";
    /**
     * Group 1 is the web section up to the first end marker; group 2 holds that marker, group 3 is
     * set only for the div forms and group 4 only for class="pg".
     */
    public static final String webSectionEnd = "<div\\s+id=\"*yschweb\"*>(.*?)((<div\\s+(?:id|class)=\"*(?:alsotry\\s+bot|yschasouth|yschbbox)\"*>)|(class=\"pg\"))";
    public static final String webSection = "<div\\s+id=\"*yschweb\"*>(.*?)</ol>";
    public static final String listLink = "(?:<ol>\\s*<li>|</li>\\s*<li>|<h3>)<a\\s+(?:class=\"yschttl\"\\s+)*href=\"(?:[^\"]*?(?:[/][*]\\-|&amp;followup=|\\d+[/][*][*]))*([^\"]*?)\"[^>]*?>";
    public static final String nextArrowLink = "<html.*(?:<big id=\"yschnxtb\">)*<a\\s+href=\"(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:/[*]-))*(.*?)\">(?:[^<]*?&nbsp;&raquo;|<b>[^<]*?</b><span>&gt;|<span\\s+class=\"underLline\">.*?</span><span\\s+class=\"arr\">&gt;</span>)";
    public static final String inlineInfoRange = "(?:<div\\s+id=\"inf\">|<span\\s+class=\"bo\">).*?\\d+.\\d+(?:</span>)*.*?[/]\\s*.(?:<span\\s+class=\"bo\">)*(.*?)(?:</span>)*.\\s*\\-\\s*\\d+";
    public static final String liHrefLink = "<li>(?:<div>)*<a\\s+class=yschttl\\s+href=\"(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:/[*][*]))*(.*?)\"";
    /**
     * Same regex as resultCount.
     */
    public static final String resultCountStrong = "<strong\\s+id=\"resultCount\">(.*?)</strong>";
    public static final String aboutCount = "\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+about\\s+(.*?)\\s+for";
}
