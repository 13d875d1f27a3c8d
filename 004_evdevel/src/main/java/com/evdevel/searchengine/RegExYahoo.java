/*
 * Holds regular-expression source strings for scraping result pages: result links, next-page
 * links, result counts and the block holding the main results. Nothing is compiled or matched
 * here, so callers must compile them. Many share one opening alternation for result anchors and an
 * optional prefix that drops a redirect through a listed host up to a marker, so that the captured
 * group is the target URL.
 */
package com.evdevel.searchengine;

public class RegExYahoo {

	/**
	 * Greedy <html.* makes a find bind to the last qualifying anchor after <html, provided the dot
	 * may cross line breaks. The trailing &gt; is the escaped '>' after the link text. Group 1 is
	 * the href minus any yahoo redirect prefix.
	 */
	final static public String kNextRegEx = "<html.*href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')>(?:<span>)*\\S+\\s*(?:<span>)*\\s*&gt;";	
	final static public String kRegExCountries = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|<h3><a\\s+class=\"yschttl[^\"]*?\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F))*(?:\\S+/[*])*(.*?)(?:\"|&|%253|%26y)";
	/**
	 * Group 1 is the URL, group 2 the title and group 3 the abstract. Group 3 sits in a repeated
	 * optional block, so it is null when no abstract div comes before the url span.
	 */
	final static public String kRegExTaiwan = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<li>)*(?:<div>)*<a\\s+class=\\S+\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\"|<div[^>]*?\\s+class=\"res[^\"]*?\"><div[^>]*?>.*?<h3><a\\s+class=\"yschttl[^\"]*?\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:yahoo|inktomi|imageinclude|pttf|wrs)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|EXP=\\d+/[*][*]))*(?:\\S+/[*])*([^\"]*?)(?:\"|&|%26)[^>]*?>(.*?)</a></h3>.*?(?:<div\\s+class=\"(?:abstr|sm\\-abs)\"[^>]*?>(.*?)</div>)*(?:<div[^>]*?>)*<span\\s+class=url>";
	/**
	 * Without a leading <html.* this binds to the first pg-next anchor, and it allows an optional
	 * class="pg" between id and href.
	 */
	final static public String kNextRegExYahooCom = "<a[^>]*?\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>";
	final static public String kNextRegExCountries = "<html.*(?:<div id=yschnxtb><big><a|<a[^>]*?\\s+id=\"pg\\-next\")\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>";
	final static public String kNextRegExBrAr = "<html.*<a[^>]*?\\s+id=\"pg-next\"\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>";	
		
	/**
	 * Example: for ...insertresult?a=1&u=X&t=2, group 1 is X. If no & follows the u value, nothing
	 * matches.
	 */
	final static public String kRegEx = "http://myweb.search.yahoo.com/myresults/insertresult(?:.*?)&u=(.*?)&";
	
	final static public String kNoResultsRegEx = "<strong\\s+id=\"resultCount\">(.*?)</strong>";
	/**
	 * The greedy lead picks the last run of digits, one character and digits in the page. For "1 -
	 * 10 of 2,000 results", the lazy parts skip "of" and group 1 is 2,000. kNoResultsRegExAT gives
	 * the same result but takes the first such run.
	 */
	final static public String kNoResultsRegExCountries = "<html.*\\d+\\s+.\\s+\\d+\\s+[^\"]*?\\s*[^\"]*?\\s+(.*?)\\s+";
	final static public String kNoResultsRegExCHIT = "<span\\s+id=\"infotext\">\\d+\\s+\\-\\s+\\d+\\s+di\\s+(.*?)\\s+";
	final static public String kNoResultsRegExAT = "\\d+\\s+.\\s+\\d+\\s+[^\"]*?\\s+(.*?)\\s+";
	
	final static public String kRegExALM = "<td\\s+class=\"info\">\\s+<a\\s+href=\"(?:http://\\S+[*][*])*(.*?)\"[^>]*?>";
	final static public String kNextRegExALM = "<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>";
	final static public String kNextRegExALMGatherLinks = "<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"(.*?)\">Next";
	/**
	 * Same shape as the pattern above with a different button label. Here [^"]*? stops group 1
	 * from running past the closing quote.
	 */
	final static public String kNextRegExSpainALMGatherLinks = "<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"([^\"]*?)\">Siguiente";
	final static public String kNoRegExALM = "<span class=\"btn\">(?:Pages|Inlinks)\\s*\\((.*?)\\)<i class=\"tl\">";
	final static public String kNoRegExSpainALM = "<span class=\"btn\">(?:P.ginas|Enlaces\\s+entrantes)\\s*\\((.*?)\\)<i class=\"tl\">";
	
	/**
	 * Group 1 is the target URL, group 2 the title and group 3 the abstract, which is null when
	 * the optional block is absent. Trailing &, %2526 or %26y query parts are consumed before the
	 * quote, and the match must end at </div></li>.
	 */
	final static public String kRegExYahooAWR = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl"
		+ "(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:"
		+ "doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex|searchtrack|tkqlhce)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|"
		+ "\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d|%253B.%253F|%253Furl%253D))*(?:\\S+/[*])*(.*?)(?:&[^\"]*?|%2526[^\"]*?|%26y[^\"]*?)*\"[^>]*?>(.*?)</a></h3>.*?(?:</div>"
		+ "(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?</div></li>";
	/**
	 * Captures no title. Group 1 stops at the first quote, &, %253 or %26y, and the optional tail
	 * puts an ourl attribute value, when present, in group 2.
	 */
	final static public String kRegExYahoo = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl"
		+ "(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:"
		+ "doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|"
		+ "\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d))*(?:\\S+/[*])*(.*?)(?:\"|&|%253|%26y)(?:[^>]*?ourl=\"(.*?)\")*";
	final static public String kRegExYahooGroup = "<li(?:\\s+id=\"r\\d+\")*><div\\s+[^>]*?class=\"[^>]*?>(.*?)</div></li>";
	
	/**
	 * Ignores the href and takes group 1 from the ourl attribute, group 2 from the title and group
	 * 3 from the optional abstract. No closing </div></li> is required.
	 */
	final static public String kRegExYahooWithOurlParameter = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)"
		+ "<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")"
		+ "[^>]*?ourl=\"(.*?)\">(.*?)</a></h3>.*?(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?";
	
	final static public String kRegExYahooWithoutOurlParameter = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<div\\s+class=\"sm\\-hd\"[^>]*?>|<span\\s+class=\"ext\">"
		+ "\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|"
		+ "<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex|"
		+ "searchtrack|tkqlhce)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref"
		+ "%253D|%252526mpro%25253d|%253B.%253F|%253Furl%253D))*(?:\\S+/[*])*(.*?)(?:&[^\"]*?|%2526[^\"]*?|%26y[^\"]*?)*\"[^>]*?>(.*?)</a></h3>.*?"
		+ "(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?";
	
	final static public String kRegExYahooTextLinks = "<span\\s+class=url>(.*?)</span>";
	
	/**
	 * Group 1 is the results block. Group 2 is whichever terminator ended it, with group 3 set for
	 * the div form and group 4 for class="pg".
	 */
	final static public String kRegExOmitSharedResults = "<div\\s+id=\"*yschweb\"*>(.*?)((<div\\s+(?:id|class)=\"*(?:alsotry\\s+bot|yschasouth|yschbbox)\"*>)|(class=\"pg\"))";
	final static public String kRegExOmitSharedResultsPL = "<div\\s+id=\"*yschweb\"*>(.*?)</ol>";
	/**
	 * Because of the greedy lead, group 1 starts after the last listed start div that can still
	 * match and runs to the first </ol>, <div id=yschpg> or </ul>.
	 */
	final static public String kOmitSponsoredRegExJP = "<html.*(?:<div\\s+id=\"(?:res|WS2m|web)\">|<div id=yschres>)(.*?)(?:</ol>|<div id=yschpg>|</ul>)";	
	final static public String kRegExJP = "(?:<ol>\\s*<li>|</li>\\s*<li>|<h3>)<a\\s+(?:class=\"yschttl\"\\s+)*href=\"(?:[^\"]*?(?:[/][*]\\-|&amp;followup=|\\d+[/][*][*]))*([^\"]*?)\"[^>]*?>";
	final static public String kNextRegExJP = "<html.*(?:<big id=\"yschnxtb\">)*<a\\s+href=\"(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:/[*]-))*(.*?)\">(?:[^<]*?&nbsp;&raquo;|<b>[^<]*?</b><span>&gt;|<span\\s+class=\"underLline\">.*?</span><span\\s+class=\"arr\">&gt;</span>)";
	final static public String kNoResultsRegExJP = "(?:<div\\s+id=\"inf\">|<span\\s+class=\"bo\">).*?\\d+.\\d+(?:</span>)*.*?[/]\\s*.(?:<span\\s+class=\"bo\">)*(.*?)(?:</span>)*.\\s*\\-\\s*\\d+";
	
	final static public String kRegExYahooDir = "<li>(?:<div>)*<a\\s+class=yschttl\\s+href=\"(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:/[*][*]))*(.*?)\"";
	final static public String kNoResultsRegExMx = "<strong\\s+id=\"resultCount\">(.*?)</strong>";
	/**
	 * Example: " 1 - 10 of about 5,000 for" gives 5,000 as group 1.
	 */
	final static public String kNoResultsRegExPL = "\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+about\\s+(.*?)\\s+for";
	
	public final static String kYahoo = "Yahoo";
	final static public String kYahooExport = "Yahoo Export";
	final static public String kYahooDomainExport = "Yahoo Domain Export";
}
