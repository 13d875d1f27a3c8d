/*
 * Holds regex sources for parsing result pages of this search service: result URLs with titles and
 * descriptions, the next-page link and the result count. It also holds patterns that match
 * non-organic blocks such as news, video, image, book, blog, shopping, map and realtime groups.
 * Link patterns reduce redirect hrefs to the target URL: the /url?q= or interstitial?url= prefix
 * and the trailing usg or ei parameters are matched outside the capture group. Patterns that start
 * with a greedy "<body.*" match the last qualifying occurrence in the page, because the greedy
 * prefix backtracks from the end.
 */
package com.evdevel.searchengine;

/**
 * 
 * @hidden internal
 *
 */
public class RegExGoogle {
	public static final String kGoogle = "Google";
	public static final String kGoogleLocalBusinessResults = "Google.business.results";	
	public static final String kEncoding = "UTF-8";
		
	public static final String kSEUrl = "http://www.google.com";
	public static final String kSEUrlUk = "http://www.google.co.uk";
	public static final String kSEUrlEs = "http://www.google.es";
	public static final String kSEUrlBlog = "http://blogsearch.google.com";
	public static final String kRegExBlog = "<a\\s+href=\"([^<]*?)\"\\s+id=\"p\\-\\d+\"";
	/**
	 * The lazy group ends at the first whitespace after "of about": "of about 1,230 results" gives
	 * "1,230"; without a following space the pattern fails.
	 */
	public static final String kNoResultRegExBlog = "of\\s+about\\s+(.*?)\\s+";
	/**
	 * Group 1 is the bold total: "Results <b>1</b> - <b>10</b> of <b>1,230</b>" gives "1,230".
	 */
	public static final String kNoResultRegExBlogALM = "Results\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+<b>(.*?)</b>";
	/**
	 * Quotes around the href value are optional; the greedy class=b prefix makes group 1 the href
	 * of the last anchor whose next tag contains nav_next.gif.
	 */
	public static final String kNextRegExBlog = "class=b.*<a[^>]*?href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*><[^>]*?nav_next.gif";
		
	/**
	 * Group 1 is the href of the last anchor in the body that either holds an empty csb span
	 * followed by label text and then </a></table></div>, or whose content starts with the
	 * nav_next.gif image.
	 */
	public static final String kNextRegEx = "<body.*<a\\s+[^>]*?href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>" +
			"(?:<span\\s+class=\"csb\\s+ch\"\\s+style=\"[^\"]*?\">\\s*</span>" +
			"\\s*(?:<span[^>]*?>\\s*)*(?:<b>\\s*|<strong>\\s*)*" +
			"(?:[^<>]*?)" +
			"(?:</b>\\s*|</strong>\\s*)*(?:</span>\\s*)*</a>\\s*</table>\\s*</div>" +
			"|<img\\s+src=\"nav_next.gif\")";
	/**
	 * Without a body prefix this finds the first match: an anchor in a td of class b right after a
	 * closing </a>, followed by the csb span or the nav_next.gif image.
	 */
	public static final String kNextRegExAWRCommon = "</a><td\\s+class=b><a\\s+href=\"([^\"]*?)\"[^>]*?>" +
			"(?:<span\\s+class=\"csb\\s+ch\"[^>]*?></span>|<img\\s+src=\"nav_next.gif\")";
	public static final String kNextRegExAdwordsPreview = "<body.*<td\\s+class=b><a\\s+href=\"([^\"]*?)\"[^>]*?>" +
			"(?:<span\\s+class=\"csb\\s+ch\"[^>]*?></span>|<img\\s+src=\"nav_next.gif\")";
	/**
	 * Only group 1 captures: the result URL. The opener is a div or li of class g (optionally with
	 * a margin style or id) or a <p>, with optional h2/h3 class r headings before the anchor.
	 * Redirect prefixes stay outside the group, so href="/url?q=X&amp;usg=Y" onmousedown=...>
	 * yields X.
	 */
	public static final String kRegEx = 
		"(?:(?:(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*" +
		"|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:(?:3em|16px)\")?\"*(?:\\s+id=[^>]*?)*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		".*?(?:\\s*<h(?:3|2)\\s+class=\"*r[^\"]*?\"*>)*|<p>)<a\\s+href=\"" +
		"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=|/url[?]q=)*)" +
		"([^>]*?)" +
		"(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*" +
		"\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>)" +
		"|(?:&amp;ei=[^\"]*?)*usg=\\S+\">|&(?:amp;)*sa=U\\S+\"[^>]*?>|\">)";
	/**
	 * As in kRegEx, group 1 is the URL. Group 2 is the anchor's inner HTML and group 3 the text
	 * after </a> up to the first closing sequence, such as </span></div>, </cite></div> or the
	 * <!--n--> marker. The anchor may carry attributes before href and may end with a quoted
	 * target=_blank.
	 */
	public static final String kURLTitleDescriptionRegEx = 
		"(?:(?:(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*" +
		"|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:(?:3em|16px)\")?\"*(?:\\s+id=[^>]*?)*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		".*?(?:\\s*<h(?:3|2)\\s+class=\"*r[^\"]*?\"*>)*|<p>)<a[^>]*?\\s+href=\"" +
		"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=|/url[?]q=)*)" +
		"([^>]*?)" +
		"(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*" +
		"\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>|target=\"*_blank\"*>)" +
		"|(?:&amp;ei=[^\"]*?)*usg=\\S+\">|&(?:amp;)*sa=U[^\"]*?\"[^>]*?>|\">)" +
		"(.*?)</a>(.*?)" +
		"(?:</span></div>|</table>\\s*</div>|</cite></div>|<!\\-\\-n\\-\\->(?:</ol><hr[^>]*?>)*<!\\-\\-m\\-\\->|</div></div>|</td></tr></table></p>)";
	/**
	 * Group 1 is the text after one of four heading endings, stopping at the earliest listed
	 * terminator; since a lone <br> is one of them, text after the first <br> is never captured.
	 */
	public static final String kDescriptionRegEx = 
		"(?:</h3><(?:div|span) class=\"*s[^>]*?>(?:&nbsp;\\-\\s+\\[[^]]*?\\]</span><div\\s+class=\"*s[^>]*?>)?" +
		"(?:(?:<span\\s+class=f.*?</(?:span|.)><br>))*" +
		"|</a><br>" +
		"|</a>\\s*<img\\s+src[^>]*?></h3><div\\s+class=\"s\">(?:<div\\s+class=\"*f\"*>.*?</div>)?" +
		"|</a></h3><br>)" +
		"(.*?)" +
		"(?:<div class=osl>|<div class=bl>|<br><cite>|<br>|<span class=f><cite>)";
	/**
	 * Group 1 is the count in either layout: "<b>1</b> - <b>10</b> of about <b>1,230</b>" gives
	 * "1,230", and "<div id=resultStats>About 1,230 results" also gives "1,230", because \D*\s+
	 * skips the leading words and \s+\D+ ends the group.
	 */
	public static final String kNoResultsRegEx = "(?:" +
			"<b>\\d+</b>[^<]*?<b>\\d+</b>.*?<b>|" +
			"<div[^>]*?id=resultStats[^>]*?>\\D*\\s+)" +
			"(.*?)" +
			"(?:</b>|\\s+\\D+)";	
	/**
	 * Group 1 is the content of the first ordered list (optionally id=rso) inside the res or ires
	 * container, up to the first </ol></div>.
	 */
	public static final String kRegExGoogleOmitRelatedResults = "<div\\s+id=i*res(?:\\s+class=med)*[^>]*?>" +
				"(?:<\\!\\-\\-a\\-\\->|<div\\s+style=|<[^d]|<div\\s+class=e><[^d]|<div\\s+class=e><div\\s+class=std>)*" +								
				".*?<ol(?:\\s+id=rso)*>(.*?)</ol></div>";
	/**
	 * Group 1 is the href and group 2 the link text of an anchor inside an h3 or h4 heading that
	 * follows a table cell opener.
	 */
	public static final String kRegExGoogleLocalBusinessResults = "<td[^>]*?>" +
			"\\s*<h(?:4|3)[^>]*?>" +							
			"(?:.*?)" +
			"<a\\s+[^>]*?href=\"(.*?)\"[^>]*?>" +
			"(.*?)</a>" +
			".*?" +
			"</h(?:3|4)>";	
	/**
	 * Group 1 is the span text up to its first "..": "<span class=a>abc...</span>" gives "abc",
	 * because the optional dot-led tail absorbs the rest before </span>.
	 */
	public static final String kRegExGoogleAdwordsPreviewTool = "(?:</span><br>|<div\\s+class=std>)" +
			"<span\\s+class=a>(.*?)(?:\\.\\..*?)*</span>";
			
	/**
	 * Same three groups as kURLTitleDescriptionRegEx. Extra openers (a styled td, a bare <div>, an
	 * <!--m--> comment with styled divs) and the &amp;imgrefurl= prefix widen the layouts it
	 * accepts, and <span class=gl><cite> is an added end marker.
	 */
	public static final String kRegExUrlTitleDescriptionGoogleUniversal = 
		"(?:(?:(?:(?:<(?:div|li) class=\"*g[^>]*?\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|(?:div|li) class=\"*g[^>]*?\"*>.*?" +
		"|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:(?:3em|16px)\")?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=\"*r[^\"]*?\"*>)*" +
		"|<p>" +
		"|<td\\s+valign=top\\s+style=[^>]*?>" +		
		"(?:<!\\-\\-m\\-\\->)*\\s*" +
		"|<div>" +
		"|<!\\-\\-m\\-\\->(?:<div\\s+style=[^>]*?>)*" +
		")<a[^>]*?" +
		"\\s+href=\"" +
		"(?:[/]url[?]\\S+&(?:amp;)*q=" +
		"|\\S+interstitial[?]url=" +
		"|/url[?]q=" +	
		"|[^\"]*&amp;imgrefurl=" +
		")*)([^>]*?)" +
		"(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*" +
		"\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>|target=\"*_blank\"*>)" +
		"|(?:&amp;ei=[^\"]*?)*usg=\\S+\">|\">)" +
		"(.*?)</a>(.*?)" +
		"(?:</span></div>|</table>\\s*</div>|</cite></div>|<!\\-\\-n\\-\\->(?:</ol><hr[^>]*?>)*|</div></div>|</td></tr></table></p>|<span class=gl><cite>)";
		
	/**
	 * Has no body prefix, so any occurrence can match, not only the last. Group 1 runs from the
	 * result container opener through the href prefix that marks a news, video, image, book, blog,
	 * shopping, map or realtime group, or through link text starting "Pages similar to", and does
	 * not include the rest of the block.
	 */
	public static final String kRegExExcludeNonOrganicsForGoogleUniversal = 
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g[^>]*?>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+(?:href=\"(?:/search[^\"]*?&amp;tbs=nws|[^\"]*?&amp;oi=news_group" +
		"|http[:]//video.google|/search[^\"]*?&amp;tbs=vid|[^\"]*?&amp;oi=video_result_group" +
		"|http[:]//images.google|[^\"]*?&\\s*amp;oi=image_result_group" +
		"|http[:]//books.google|/search[^\"]*?&amp;tbs=bks" +
		"|/search[^\"]*?&amp;tbs=blg|[^\"]*?&amp;oi=blogsearch_group" +
		"|http://www\\.google\\.[^/]*?/products|http[:]//maps.google|/search[^\"]*?&amp;tbs=rltm)[^\"]*?\"" +
		"|[^>]*?>Pages\\s+similar\\s+to))";
		
	/**
	 * Each kRegExExclude pattern captures in group 1 one non-organic block, from its result
	 * container opener to a block-specific end marker such as <!--n-->, </table> or a closing div;
	 * the greedy body prefix selects the last such block. This one needs a ts table with a
	 * tbs=clir link.
	 */
	public static final String kRegExExcludeClir = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" + 
		"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?" +
		"\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"<table class=ts>.*?<br><a\\s+href=\"[^\"]*?tbs=clir.*?<!\\-\\-n\\-\\->)";
	
	public static final String kRegExExcludeNews3 = "<body.*" + 
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"[^\"]*?&amp;oi=news_group" +
		".*?<table class=ts>.*?</table>)";
		
	public static final String kRegExExcludeVideos3 = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?" +
		"\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g(?:\\s+videobox)?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"[^\"]*?amp;oi=video_result_group" +
		".*?<!\\-\\-n\\-\\->)";
		
	/**
	 * Ends at the first tag shaped like </div> after the iur div, since the dot matches any one
	 * character; kRegExExcludeImages4 ends at a ts table instead, and kRegExExcludeImages5
	 * requires id=imagebox.
	 */
	public static final String kRegExExcludeImages3 = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"[^\"]*?&amp;oi=image_result_group" +
		".*?<div id=iur.*?<.div>)";
		
	public static final String kRegExExcludeImages4 = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"[^\"]*?&amp;oi=image_result_group" +
		".*?<table class=ts[^>]*?>.*?</table>)";

	public static final String kRegExExcludeImages5 = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g\"*\\s+id=imagebox>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"[^\"]*?&amp;oi=image_result_group" +
		".*?<div id=iur.*?<.div>)";

	public static final String kRegExExcludeBooks2 = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"/search[^\"]*?&amp;tbs=bks" +
		".*?<table class=ts>.*?</table>)";
		
	public static final String kRegExExcludeBooks3 = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"/search[^\"]*?&amp;tbs=bks" +
		".*?<div\\s+style=\"padding\\:\\d+px\\s+0\">.*?</div></ol>)";
		
	public static final String kRegExExcludeBlogs = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"/search[^\"]*?&amp;tbs=blg" +
		".*?<table class=ts>.*?</table>)";
	
	public static final String kRegExExcludeBlogs2 = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g\"*\\s+id=blogbox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"[^\"]*?&amp;oi=blogsearch_group" +
		".*?<!\\-\\-n\\-\\->)";
		
	public static final String kRegExExcludeShopping1 = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"http://www\\.google\\.[^/]*?/products" +
		".*?<!\\-\\-n\\-\\->)";
		
	public static final String kRegExExcludeShopping2 = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"http[:]//www\\.google\\.[^/]*?/products" +
		".*?<div\\s+style=\"padding\\-right\\:\\d+px;.*?<div style=\"clear\\:left\"></div></div>)";

	public static final String kRegExExcludeShopping3 = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g\"*\\s+id=productbox>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"http://www\\.google\\.[^/]*?/products" +
		".*?<!\\-\\-n\\-\\->)";
		
	public static final String kRegExExcludeMaps = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"http[:]//maps.google[^\"]*?oi=geocode" +
		".*?<!\\-\\-n\\-\\->)";
		
	public static final String kRegExExcludeMaps2 = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"http[:]//ditu.google[^/]*?/maps" +
		".*?<table class=ts[^>]*?>.*?</table>)";
		
	public static final String kRegExExcludeMaps3 = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"http[:]//maps.google[^\"]*?oi=local_group" +
		".*?<!\\-\\-n\\-\\->)";
		
	public static final String kRegExExcludeRealtime = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*[^>]*?>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a\\s+href=\"/search[^\"]*?&amp;tbs=rltm" +
		".*?<ol\\s+id=rtr.*?</ol>)";
		
	/**
	 * Group 1 ends at the link text itself, so only the start of the block is matched.
	 */
	public static final String kRegExExcludePagesSimilar = "<body.*" +
		"((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
		"<(?:div|li) class=\"*g[^>]*?>" +
		"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
		"(?:\\s*<h(?:3|2)\\s+class=r>)*" +
		"<a[^>]*?>Pages\\s+similar\\s+to)";
}
