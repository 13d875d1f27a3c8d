/*
 * Regular expressions, base addresses and a charset for scraping a web search results page. The
 * result patterns pull out each hit's link, title and trailing text. The group patterns each
 * capture one whole block of a special result type as group 1. The remaining patterns locate the
 * result list, the result counts and the next-page link. All members are independent string
 * constants with no shared state.
 */
package com.evdevel.search;

public class GoogleSearchPatterns {

   /**
    * Group 1 is the href after any /url?…q= or interstitial?url= redirect prefix, group 2 the
    * anchor text, and group 3 the text after the anchor. Because group 1 is lazy, it stops at the
    * first point where the tail alternation can match, so usg= and ei= tracking parameters are
    * left out. For example, with href="/url?q=T&amp;usg=U" class=l>, the /url?q= prefix is skipped
    * and group 1 is T.
    */
   public final static String webResultPattern = "(?:(?:(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:(?:3em|16px)\")?\"*(?:\\s+id=[^>]*?)*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
         ".*?(?:\\s*<h(?:3|2)\\s+class=\"*r[^\"]*?\"*>)*|<p>)<a" +
         "[^>]*?\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=|/url[?]q=)*)([^>]*?)" +
         "(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>|target=\"*_blank\"*>)" +
         "|(?:&amp;ei=[^\"]*?)*usg=\\S+\">|&(?:amp;)*sa=U[^\"]*?\"[^>]*?>|\">)" +
         "(.*?)</a>" +
         "(.*?)(?:</span></div>|</table>\\s*</div>|</cite></div>|<!\\-\\-n\\-\\->(?:</ol><hr[^>]*?>)*<!\\-\\-m\\-\\->|</div></div>|</td></tr></table></p>)" ;


   /**
    * Group 1 starts after a title heading or link ends, optionally skipping a bracketed label and
    * f-class span lines. It stops at the earliest terminator, and since plain <br> is one of them,
    * a snippet broken by <br> yields only its first line.
    */
   public final static String snippetPattern = "(?:</h3><(?:div|span) class=\"*s[^>]*?>(?:&nbsp;\\-\\s+\\[[^]]*?\\]</span><div\\s+class=\"*s[^>]*?>)?(?:(?:<span\\s+class=f.*?</(?:span|.)><br>))*" +
         "|</a><br>|</a>\\s*<img\\s+src[^>]*?></h3><div\\s+class=\"s\">(?:<div\\s+class=\"*f\"*>.*?</div>)?|</a></h3><br>)" +
         "(.*?)(?:<div class=osl>|<div class=bl>|<br><cite>|<br>|<span class=f><cite>)";

   /**
    * Same opening and href handling as webResultPattern, but the match ends at the anchor's
    * opening tag, so only group 1, the link, is captured. It also requires href to be the anchor's
    * first attribute, has no target="_blank" branch, and uses \S+ in the sa=U branch.
    */
   public final static String simpleResultPattern = "(?:(?:(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:(?:3em|16px)\")?\"*(?:\\s+id=[^>]*?)*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
         ".*?(?:\\s*<h(?:3|2)\\s+class=\"*r[^\"]*?\"*>)*|<p>)<a\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=|/url[?]q=)*)([^>]*?)" +
         "(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>)" +
         "|(?:&amp;ei=[^\"]*?)*usg=\\S+\">|&(?:amp;)*sa=U\\S+\"[^>]*?>|\">)";


   /**
    * The leading <body.* is greedy, so the engine backtracks from the end of the page and group 1
    * is the last news-group block. The container start must sit directly before the anchor, apart
    * from optional h2/h3 headings, and the block runs to the first </table> after its ts table.
    * The group patterns below share this shape and differ only in the container, the href test and
    * the end marker.
    */
   public final static String newsGroupPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
         "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=news_group.*?<table class=ts>.*?</table>)";


   /**
    * The container may carry the extra class videobox, and the block ends at the first <!--n-->
    * marker after the anchor.
    */
   public final static String videoGroupPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+videobox)?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
         "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?amp;oi=video_result_group.*?<!\\-\\-n\\-\\->)";


   /**
    * The block ends at the first closing div after <div id=iur; the dot in <.div> matches any one
    * character, including the slash.
    */
   public final static String imageGroupPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
         "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=image_result_group.*?<div id=iur.*?<.div>)";

   /**
    * Same anchor test as imageGroupPattern, but the block ends at a ts table that may carry
    * further attributes.
    */
   public final static String imageTablePattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
         "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=image_result_group.*?<table class=ts[^>]*?>.*?</table>)";


   /**
    * The container must have id=imagebox.
    */
   public final static String imageBoxPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g\"*\\s+id=imagebox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
         "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=image_result_group.*?<div id=iur.*?<.div>)";


   /**
    * The anchor's href must start with /search and contain &amp;tbs=bks, and the block ends at the
    * ts table.
    */
   public final static String bookSearchPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
         "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=bks.*?<table class=ts>.*?</table>)";

   /**
    * Same anchor as bookSearchPattern, but the block ends at a padding div immediately followed by
    * </div></ol>.
    */
   public final static String bookPagePattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
         "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=bks.*?<div\\s+style=\"padding\\:\\d+px\\s+0\">.*?</div></ol>)";

   /**
    * Like bookSearchPattern, but keyed on &amp;tbs=blg.
    */
   public final static String blogSearchPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
         "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=blg.*?<table class=ts>.*?</table>)";

   /**
    * The container must have id=blogbox, and the href must contain &amp;oi=blogsearch_group.
    */
   public final static String blogBoxPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g\"*\\s+id=blogbox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
         "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=blogsearch_group.*?<!\\-\\-n\\-\\->)";

   public final static String  productsPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
                  "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http://www\\.google\\.[^/]*?/products.*?<!\\-\\-n\\-\\->)";

   /**
    * Same href test as productsPattern, but the block runs through a padding-right div to the
    * clear:left div and its parent's close.
    */
   public final static String  productsGridPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
                  "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//www\\.google\\.[^/]*?/products.*?<div\\s+style=\"padding\\-right\\:\\d+px;.*?<div style=\"clear\\:left\"></div></div>)";

   /**
    * Like productsPattern, but the container must have id=productbox.
    */
   public final static String  productBoxPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g\"*\\s+id=productbox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
                  "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http://www\\.google\\.[^/]*?/products.*?<!\\-\\-n\\-\\->)";

   /**
    * In maps.google the unescaped dot matches any character; the href must also contain
    * oi=geocode.
    */
   public final static String  geocodePattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
                  "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//maps.google[^\"]*?oi=geocode.*?<!\\-\\-n\\-\\->)";

   /**
    * The href must point to a /maps path on a ditu host, and the block ends at the first ts table
    * after it.
    */
   public final static String  mapsChinaPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
                  "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//ditu.google[^/]*?/maps.*?<table class=ts[^>]*?>.*?</table>)";

   /**
    * Like geocodePattern, but keyed on oi=local_group.
    */
   public final static String  localGroupPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
                  "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//maps.google[^\"]*?oi=local_group.*?<!\\-\\-n\\-\\->)";

  /**
   * The first container form here allows extra attributes on the class g tag. The block ends at
   * the first </ol> after <ol id=rtr.
   */
  public final static String  realtimePattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*[^>]*?>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
                  "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=rltm.*?<ol\\s+id=rtr.*?</ol>)";

  /**
   * Group 1 ends right after the text "Pages similar to", not at the end of the block.
   */
  public final static String  similarPagesPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
                  "(?:\\s*<h(?:3|2)\\s+class=r>)*<a[^>]*?>Pages\\s+similar\\s+to)";

  /**
   * No heading or anchor follows the container directly: it must open a ts table, and a later
   * <br><a> link must contain tbs=clir.
   */
  public final static String  unfilteredPattern = "<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
                  "<table class=ts>.*?<br><a\\s+href=\"[^\"]*?tbs=clir.*?<!\\-\\-n\\-\\->)";

  /**
   * Without a leading <body.*, a forward search reports the earliest match rather than the last.
   * Group 1 spans only from the container start to the closing quote of a special href, or to the
   * "Pages similar to" text. The href alternatives cover those of the group patterns plus tbs=nws,
   * tbs=vid and the video, image and books hosts.
   */
  public final static String  anyResultPattern = "((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
                  "(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+(?:href=\"(?:/search[^\"]*?&amp;tbs=nws|[^\"]*?&amp;oi=news_group|http[:]//video.google|/search[^\"]*?&amp;tbs=vid|[^\"]*?&amp;oi=video_result_group|http[:]//images.google|[^\"]*?&\\s*amp;oi=image_result_group"+
                  "|http[:]//books.google|/search[^\"]*?&amp;tbs=bks|/search[^\"]*?&amp;tbs=blg|[^\"]*?&amp;oi=blogsearch_group|http://www\\.google\\.[^/]*?/products|http[:]//maps.google|/search[^\"]*?&amp;tbs=rltm)[^\"]*?\"" +
                  "|[^>]*?>Pages\\s+similar\\s+to))";

   // matches a generic result: group(1) url, group(2) title, group(3) snippet
   public final static String genericResultPattern = "(?:(?:(?:(?:<(?:div|li) class=\"*g[^>]*?\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|(?:div|li) class=\"*g[^>]*?\"*>.*?|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:(?:3em|16px)\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
         "(?:\\s*<h(?:3|2)\\s+class=\"*r[^\"]*?\"*>)*|<p>|<td\\s+valign=top\\s+style=[^>]*?>(?:<!\\-\\-m\\-\\->)*\\s*|<div>|<!\\-\\-m\\-\\->(?:<div\\s+style=[^>]*?>)*)" +
         "<a[^>]*?\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=|/url[?]q=|[^\"]*&amp;imgrefurl=)*)([^>]*?)" +
         "(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>|target=\"*_blank\"*>)" +
         "|(?:&amp;ei=[^\"]*?)*usg=\\S+\">|\">)" +
         "(.*?)</a>" +
         "(.*?)(?:</span></div>|</table>\\s*</div>|</cite></div>|<!\\-\\-n\\-\\->(?:</ol><hr[^>]*?>)*|</div></div>|</td></tr></table></p>|<span class=gl><cite>)" ;

   /**
    * Group 1 is the href of an anchor whose id is "p-" followed by digits.
    */
   public final static String nextPagePattern = "<a\\s+href=\"([^<]*?)\"\\s+id=\"p\\-\\d+\"";

   /**
    * Group 1 runs up to the next whitespace, so "of about 1,230 results" gives "1,230", still a
    * string with separators.
    */
   public final static String approxCountPattern = "of\\s+about\\s+(.*?)\\s+";

   /**
    * For "Results <b>1</b> - <b>10</b> of <b>1,230</b>", group 1 is "1,230".
    */
   public final static String resultCountPattern = "Results\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+<b>(.*?)</b>";

   /**
    * The greedy .* after class=b makes this pick the last anchor on the page that is directly
    * followed by a nav_next.gif tag. Group 1 is that href with any surrounding quotes excluded.
    */
   public final static String nextLinkPattern = "class=b.*<a[^>]*?href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*><[^>]*?nav_next.gif";

   /**
    * The greedy <body.* selects the last anchor that either wraps a csb ch span and an optional
    * bold label closed by </a></table></div>, or is directly followed by a nav_next.gif image.
    */
   public final static String pageNavPattern = "<body.*<a\\s+[^>]*?href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>(?:<span\\s+class=\"csb\\s+ch\"\\s+style=\"[^\"]*?\">\\s*</span>\\s*(?:<span[^>]*?>\\s*)*(?:<b>\\s*|<strong>\\s*)*(?:[^<>]*?)(?:</b>\\s*|</strong>\\s*)*(?:</span>\\s*)*</a>\\s*</table>\\s*</div>|<img\\s+src=\"nav_next.gif\")";

   /**
    * Group 1 is the inner HTML of the ordered list inside the res div, up to the first
    * </ol></div>; i* accepts any number of leading i's in the id.
    */
   public final static String resultsListPattern = "<div\\s+id=i*res(?:\\s+class=med)*[^>]*?>(?:<\\!\\-\\-a\\-\\->|<div\\s+style=|<[^d]|<div\\s+class=e><[^d]|<div\\s+class=e><div\\s+class=std>)*.*?<ol(?:\\s+id=rso)*>(.*?)</ol></div>";

   /**
    * Group 1 is the href in a class=b cell that immediately follows a closing </a>, when that link
    * holds a csb ch span or a nav_next.gif image.
    */
   public final static String pageLinkAfterCellPattern = "</a><td\\s+class=b><a\\s+href=\"([^\"]*?)\"[^>]*?>(?:<span\\s+class=\"csb\\s+ch\"[^>]*?></span>|<img\\s+src=\"nav_next.gif\")";

   /**
    * Same cell test as pageLinkAfterCellPattern, but the greedy <body.* makes it take the last
    * such cell on the page.
    */
   public final static String pageLinkPattern = "<body.*<td\\s+class=b><a\\s+href=\"([^\"]*?)\"[^>]*?>(?:<span\\s+class=\"csb\\s+ch\"[^>]*?></span>|<img\\s+src=\"nav_next.gif\")";

   /**
    * Two forms: the third bold value after two bold numbers, or the resultStats div text. For <div
    * id=resultStats>About 1,230 results, \D* backtracks to "About", \s+ takes the space, and group
    * 1 stops before " results", giving "1,230".
    */
   public final static String resultStatsPattern = "(?:<b>\\d+</b>[^<]*?<b>\\d+</b>.*?<b>|<div[^>]*?id=resultStats[^>]*?>\\D*\\s+)(.*?)(?:</b>|\\s+\\D+)";

   /**
    * Group 1 is the href and group 2 the anchor text; the closing heading may be h3 or h4 whatever
    * the opening one was.
    */
   public final static String titleLinkPattern = "<td[^>]*?>\\s*<h(?:4|3)[^>]*?>(?:.*?)<a\\s+[^>]*?href=\"(.*?)\"[^>]*?>(.*?)</a>.*?</h(?:3|4)>";

   /**
    * The lazy group stops before the first "..", since the optional tail can then reach </span>;
    * for <span class=a>abc..def</span>, group 1 is "abc".
    */
   public final static String spanSnippetPattern = "(?:</span><br>|<div\\s+class=std>)<span\\s+class=a>(.*?)(?:\\.\\..*?)*</span>";

   /**
    * These base addresses hold only scheme and host, with no trailing slash.
    */
   public final static String googleHomeUrl = "http://www.google.com";

   public final static String googleUkUrl = "http://www.google.co.uk";

   public final static String googleSpainUrl = "http://www.google.es";

   public final static String blogSearchUrl = "http://blogsearch.google.com";

   public final static String engineName = "Google";

   public final static String businessResultsMarker = "Google.business.results";

   public final static String encoding = "UTF-8";
}
