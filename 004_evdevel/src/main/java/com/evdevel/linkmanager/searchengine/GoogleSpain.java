/*
 * Adapts the general search-engine framework to the Spanish Google site, which is reached through
 * the base address in mSEURL. GetQuery and GetExtraQuery turn the search text and a parameter map
 * into an advanced-search URL. GetQueryURL builds a link: query, and GetSearchTargetQuery builds a
 * site: query. On a fetched result page, GetURLsFromPage first passes the HTML through a fixed
 * chain of exclusion patterns that cut out news, video, image, book, blog, shopping, map and
 * similar blocks, and then hands what remains to the inherited GetURLs with kRegExPattern.
 * ExtractResultsFromPage reads the total hit count, and GetNext finds the next-page link. The
 * image tables are static and are shared by all instances, while the parameter map and the country
 * and language lists are built lazily on first request for each instance.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * One engine that also answers the keyword, language/country, target and group interfaces; it
 * registers a single sub-engine, named by kGoogleSpain.
 */
public class GoogleSpain 
    extends            SearchEngine
    implements         ISearchEngine, ISearchKeyword, ISearchInLangCountry,
                       ISearchTargets, ISearchEngineGroup
{
    /**
     * Used to URL-encode the search text, to fill the ie and oe query parameters, and as the
     * charset passed to GetURLs when links are decoded.
     */
    private static final String kEncoding = "UTF-8";
    /**
     * Registered in mImagePaths under kGoogleSpain, and also loaded directly when GetImage is
     * called with a null search name.
     */
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/google spain.gif";
    /**
     * Every URL built here, and the next-page link in GetNext, starts with this base, so changing
     * it moves all requests to another host.
     */
    private String mSEURL = "http://www.google.es";
    
    /**
     * Group 1 is the inner HTML of the first <ol> that follows the results container div, and it
     * narrows link extraction to the result list. DOTALL lets the lazy .*? run across line breaks.
     * When this finds nothing, GetURLsFromPage scans the whole filtered page instead.
     */
    private static Pattern mRegExGoogleOmitRelatedResults = Pattern.compile(
        "<div\\s+id=i*res(?:\\s+class=med)*[^>]*?>" +
        "(?:<\\!\\-\\-a\\-\\->|<div\\s+style=|<[^d]|<div\\s+class=e><[^d]|<div\\s+class=e><div\\s+class=std>)*" +
        ".*?" +
        "<ol(?:\\s+id=rso)*>(.*?)</ol>" +
        "</div>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * All exclusion patterns share one shape. A greedy <body.* comes before group 1, so
     * backtracking settles on the last block in the page that fits the rest, and group 1 spans
     * from that block's div/li class g container to its end marker. This one takes a news-group
     * link (oi=news_group) through the following </table>.
     */
    private static final Pattern kRegExExcludeNews3Pattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"[^\"]*?&amp;oi=news_group" +
       ".*?" +
       "<table class=ts>" +
       ".*?" +
       "</table>" +
       ")"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Video result group: starts at a container that may carry the videobox class and ends at the
     * first <!--n--> marker after the oi=video_result_group link.
     */
    private static final Pattern kRegExExcludeVideos3Pattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+videobox)?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"[^\"]*?amp;oi=video_result_group" +
       ".*?" +
       "<!\\-\\-n\\-\\->)"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
       
    /**
     * Image group that ends where the div with id=iur closes; the . in <.div> matches any single
     * character, so </div> fits.
     */
    private static final Pattern kRegExExcludeImages3Pattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"[^\"]*?&amp;oi=image_result_group.*?<div id=iur.*?<.div>)"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Same image-group link as the previous pattern, but this block ends at a table of class ts
     * that may carry further attributes, up to </table>.
     */
    private static final Pattern kRegExExcludeImages4Pattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"[^\"]*?&amp;oi=image_result_group" +
       ".*?" +
       "<table class=ts[^>]*?>" +
       ".*?" +
       "</table>" +
       ")"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
             
    /**
     * Image-group variant whose container carries id=imagebox; it ends where the id=iur div
     * closes, like the first image pattern.
     */
    private static final Pattern kRegExExcludeImages5Pattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g\"*\\s+id=imagebox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"[^\"]*?&amp;oi=image_result_group" +
       ".*?" +
       "<div id=iur.*?<.div>)"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
       
    /**
     * Book-search block, found by a relative /search link with tbs=bks, taken through the next
     * </table>.
     */
    private static final Pattern kRegExExcludeBooks2Pattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"/search[^\"]*?&amp;tbs=bks" +
       ".*?" +
       "<table class=ts>" +
       ".*?" +
       "</table>" +
       ")"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
       
    /**
     * Second book-search layout, running from the tbs=bks link past a div with padding:Npx 0 up to
     * the text </div></ol>, which is removed along with it.
     */
    private static final Pattern kRegExExcludeBooks3Pattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"/search[^\"]*?&amp;tbs=bks" +
       ".*?" + 
       "<div\\s+style=\"padding\\:\\d+px\\s+0\">" +
       ".*?" +
       "</div></ol>" +
       ")"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    
    /**
     * Blog-search block (tbs=blg link) taken through the following </table>.
     */
    private static final Pattern kRegExExcludeBlogsPattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"/search[^\"]*?&amp;tbs=blg" +
       ".*?" +
       "<table class=ts>" +
       ".*?" +
       "</table>" +
       ")"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Blog variant: the container has id=blogbox, the link carries oi=blogsearch_group, and the
     * block ends at <!--n-->.
     */
    private static final Pattern kRegExExcludeBlogs2Pattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g\"*\\s+id=blogbox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"[^\"]*?&amp;oi=blogsearch_group" +
       ".*?" +
       "<!\\-\\-n\\-\\->)"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern kRegExExcludeShopping1Pattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"http://www\\.google\\.[^/]*?/products" +
       ".*?" +
       "<!\\-\\-n\\-\\->)"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);       

    /**
     * Same shopping link, but this layout ends at the empty clear:left div plus the closing
     * </div>; [:] is just a literal colon.
     */
    private static final Pattern kRegExExcludeShopping2Pattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"http[:]//www\\.google\\.[^/]*?/products" +
       ".*?" +
       "<div\\s+style=\"padding\\-right\\:\\d+px;" + 
       ".*?" +
       "<div style=\"clear\\:left\"></div></div>)"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL); 

    /**
     * Shopping variant whose container has id=productbox; it ends at <!--n-->.
     */
    private static final Pattern kRegExExcludeShopping3Pattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g\"*\\s+id=productbox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"http://www\\.google\\.[^/]*?/products" +
       ".*?" +
       "<!\\-\\-n\\-\\->)"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);        

    /**
     * Map block with a maps.google link that carries oi=geocode, ending at <!--n-->.
     */
    private static final Pattern kRegExExcludeMapsPattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"http[:]//maps.google[^\"]*?oi=geocode" +
       ".*?" +
       "<!\\-\\-n\\-\\->)"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);               

    /**
     * Map block whose link host starts with ditu.google and whose path holds /maps, taken through
     * the next table of class ts and its </table>.
     */
    private static final Pattern kRegExExcludeMaps2Pattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"http[:]//ditu.google[^/]*?/maps" +
       ".*?" +
       "<table class=ts[^>]*?>" +
       ".*?" +
       "</table>" +
       ")"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);                        

    /**
     * Local-results map block (oi=local_group), ending at <!--n-->.
     */
    private static final Pattern kRegExExcludeMaps3Pattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"http[:]//maps.google[^\"]*?oi=local_group" +
       ".*?" +
       "<!\\-\\-n\\-\\->)"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);               

    /**
     * Realtime block: here the plain class g container may have extra attributes ([^>]*?). The
     * block runs from a tbs=rltm link through the <ol id=rtr ...> list to its </ol>.
     */
    private static final Pattern kRegExExcludeRealtimePattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*[^>]*?>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a\\s+href=\"/search[^\"]*?&amp;tbs=rltm" +
       ".*?" +
       "<ol\\s+id=rtr" +
       ".*?" +
       "</ol>" +
       ")"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Ends right after the link text Pages similar to, so only the container opening and the start
     * of that link are cut, not the whole entry.
     */
    private static final Pattern kRegExExcludePagesSimilarPattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "(?:\\s*<h(?:3|2)\\s+class=r>)*" +
       "<a[^>]*?>Pages\\s+similar\\s+to)"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Unlike the other patterns this one has no heading step: the container is followed at once by
     * a table of class ts, and a later <br><a> link with tbs=clir, through <!--n-->.
     */
    private static final Pattern kRegExExcludeClirPattern = Pattern.compile(
       "<body.*(" +
       "(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" +
       "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" +
       "<table class=ts>" +
       ".*?" +
       "<br><a\\s+href=\"[^\"]*?tbs=clir" +
       ".*?" +
       "<!\\-\\-n\\-\\->)"
       , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern kRegExPattern = Pattern.compile(
       "(?:" +
          "(?:" +
             "(?:" +
                "(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|" + 
                "<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:(?:3em|16px)\")?\"*(?:\\s+id=[^>]*?)*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?" + 
             ")" + 
             ".*?(?:\\s*<h(?:3|2)\\s+class=\"*r[^\"]*?\"*>)*|" + 
             "<p>" +
             ")" + 
             "<a\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|" + 
                            "\\S+interstitial[?]url=|" +
                            "/url[?]q=" +
             ")*)" +
             "([^>]*?)" + 
             "(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*\"\\s+" +
             "(?:[^>]*?onmousedown=[^>]*?>|" +
                "class=[^>]*?>|" +
                "target=_blank\\s+class=l>)" + 
             "|(?:&amp;ei=[^\"]*?)*usg=\\S+\">" + 
             "|&(?:amp;)*sa=U\\S+\"[^>]*?>|" + 
             "\">" + 
          ")"
          , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        
    /**
     * The greedy <body.* makes this match the last qualifying anchor in the page. That anchor must
     * wrap an empty span of class "csb ch", then optional text, and be followed by </table></div>.
     * Group 1 is its href without quotes. When the nav_next.gif image alternative matches instead,
     * group 1 is null.
     */
    private static final Pattern kNextRegExPattern = 
        Pattern.compile("<body.*" +
                        "<a\\s+[^>]*?" + 
                                                "href=\"*([^>]*?)\"*" +
                                                  "(?:\\s+[^>]*?)*>" + 
                                                "(?:<span\\s+class=\"csb\\s+ch\"" +
                                                   "\\s+style=\"[^\"]*?\">" + 
                                                    "\\s*</span>\\s*" +
                                                    "(?:<span[^>]*?>\\s*)*" + 
                                                        "(?:<b>\\s*|<strong>\\s*)*" +
                                                        "(?:[^<>]*?)" + 
                                                    "(?:</b>\\s*|</strong>\\s*)*" + 
                                                "(?:</span>\\s*)*" + 
                                                "</a>" + 
                                            "\\s*</table>" + 
                                            "\\s*</div>" +
                                        "|" + 
                                        "<img\\s+src=\"nav_next.gif\")",
                                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    
    /**
     * Static cache for the icon returned when GetImage gets a null name, shared by every instance.
     */
    private static ImageIcon mImage;
    /**
     * Filled once from the keys of mImagePaths and never rebuilt afterwards, even though a later
     * constructor call replaces mImagePaths.
     */
    private static ArrayList mSubSearchEngineList;
    /**
     * Static, yet reassigned by every constructor call, so every instance shares whichever table
     * the newest instance created.
     */
    private static Hashtable mImagePaths;
    /**
     * Icons cached by name for GetImage; like mImagePaths, it starts empty again whenever an
     * instance is constructed.
     */
    private static Hashtable mImageObjects;
    private static final String kGoogleSpain = "Google Spain";
    /**
     * Built on the first call to GetQueryParameters by BuildSEParameters, and returned as the same
     * map from then on.
     */
    private HashMap mSEParameters;
    private ArrayList mCountries;
    private ArrayList mLanguages;
        
    /**
     * Registers the only sub-engine name with its image path, so GetSubSearchEngineList and
     * GetImageName see exactly one entry.
     */
    public GoogleSpain()
    {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put(kGoogleSpain, kImagePath);
    }

    /**
     * The search argument is ignored; every search shows the same name.
     */
    public String GetDisplayName(String search)
    {
        return kGoogleSpain;
    }

    public URL GetQueryURL(String text, int startAt, String lang) throws MalformedURLException, 
                                                                    UnsupportedEncodingException
    {
        String text2 = URLEncoder.encode(text , GoogleSpain.kEncoding);
        String domain = GetDomain(text2, true);
        
        URLEncoder.encode(domain, GoogleSpain.kEncoding);
        
        String seURL = mSEURL;
        
        if (startAt == 0)
        {
            seURL += "/search?q=link:" + text2 + "&hl=es" + "&ie=" + kEncoding + 
                 "&oe=" + kEncoding;
        }
            
        return new URL(seURL);
    }

    /**
     * Returns the total hit count shown on a result page, or 0 when neither count layout appears.
     */
    public int ExtractResultsFromPage(String page, String lang) throws Exception
    {
        int found = 0;
        
        //<div id=resultStats>About 16,700,000 results</div>
        Pattern regEx = Pattern.compile(("(?:<b>\\d+</b>[^<]*?<b>\\d+</b>.*?<b>" +
                                        "|<div[^>]*?id=resultStats[^>]*?>\\D*\\s+)" + 
                                        "(.*?)(?:</b>|\\s+\\D+)"), 
                                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);    
            
        Matcher matcher = regEx.matcher(page);
        
        String results = new String("");
        
        // Only the first match is used; the break makes this loop act as a single if.
        while(matcher.find()) 
        {
              results = matcher.group(1);
              
              found = 1;
              
              break;
        }         
        
        // GetSearchResults reduces the captured text to plain digits, for example "16,700,000".
        // A count above int range is capped at Integer.MAX_VALUE; text with no digits gives 0.
        results = GetSearchResults(results);
        
        int noOfResults = 0;
        
        // Without a match, results holds no count and parsing is skipped, so the method returns 0.
        if(found != 0)
        {
            noOfResults = ParseResultCount(results);
        }
        
        return noOfResults;
    }

    /**
     * Lazily copies the registered sub-engine names; with the constructor's single entry, the list
     * holds just Google Spain.
     */
    public ArrayList GetSubSearchEngineList()
    {
        if(mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            
            Enumeration keys = mImagePaths.keys();
            
            while(keys.hasMoreElements())
            {
                mSubSearchEngineList.add(keys.nextElement());
            }
        }
        
        return mSubSearchEngineList;
    }

    /**
     * Finds the next-page href with kNextRegExPattern through LastPage, then joins it to mSEURL
     * through the inherited prefix helper.
     */
    public String GetNext(
                String page, 
                String url) 
                throws Exception 
    {
        return GetNextWithPrefix(
                    mSEURL,
                    LastPage(page, kNextRegExPattern));
    }
    
    /**
     * Applies every exclusion pattern in turn, each to the output of the one before. Each call
     * removes at most one block, so a page with two news groups still keeps one of them after the
     * news step. Because the patterns run one after another, a block cut early can no longer be
     * matched by a later pattern.
     */
    private String ExcludeNonOrganicsResults(String page)
    {
        String result = ExcludeNonOrganicsResults1(page, 
                                                   kRegExExcludeNews3Pattern);

        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeVideos3Pattern);

        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeImages3Pattern);
                                                   
        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeImages4Pattern);
                                                   
        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeImages5Pattern);
       
        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeBooks2Pattern);

        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeBooks3Pattern);

        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeBlogsPattern);

        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeBlogs2Pattern);

        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeShopping1Pattern);

        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeShopping2Pattern);

        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeShopping3Pattern);

        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeMapsPattern);

        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeMaps2Pattern);
                                                   
        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeMaps3Pattern);

        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeRealtimePattern);

        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludePagesSimilarPattern);

        result                = ExcludeNonOrganicsResults1(result, 
                                                           kRegExExcludeClirPattern);
                                                           
        return result;
    }
    
    /**
     * When the pattern matches with a non-empty group 1, that text is cut out of the page by
     * locating it with indexOf and joining the parts before and after it. With no match, or an
     * empty group, the page comes back unchanged.
     */
    private String ExcludeNonOrganicsResults1(String page, Pattern pattern)
    {
        String result = null;
        
        Matcher matcher = pattern.matcher(page);
        
        if(matcher.find()) 
        {
              result = matcher.group(1);
        }
        
        if(result != null && result.length() > 0)
        {
            // The captured text comes from this same page, so indexOf finds it and start is never
            // -1 here.
            int start = page.indexOf(result);
        
            page  = page.substring(0, start) + page.substring(start + result.length());
        }
        
        return page;
    }
    
    /**
     * Runs on the HTML after non-organic blocks are removed. If the result list can be isolated,
     * only its inner HTML is scanned; otherwise the whole filtered page goes to GetURLs. Either
     * way the same link pattern and charset are used, and urls and urlset are handed on as given.
     */
    public void GetURLsFromPage(String page, 
                                ArrayList urls, 
                                HashSet urlset,
                                String lang) throws Exception
    {
        String newPage = ExcludeNonOrganicsResults(page);

        Matcher matcher = mRegExGoogleOmitRelatedResults.matcher(newPage);
        
        if(matcher.find()) 
        {
              String results = matcher.group(1);
              
              GetURLs(urls, 
                      urlset,
                      results, 
                      kRegExPattern,
                      kEncoding);
                      
              // Returning here keeps the fallback scan below from running a second time over the
              // full page.
              return;
        }
        
    	GetURLs(urls,
                urlset,
                newPage, 
                kRegExPattern,
                kEncoding);
                
        return;
    }
    
    /**
     * An empty page always ends paging. For a non-empty page at a startAt other than zero, the
     * result is simply the negation of hasNextPage. The urls argument is not read.
     */
    public boolean IsLastPage(int startAt, 
                              String page, 
                              String urls, 
                              boolean hasNextPage) 
                  throws  Exception
    {
        boolean isLastPage = false;
        
        if(page.length() == 0)
            isLastPage = true;
        else
        {
            if(startAt == 0)
            {
                throw new Exception("Empty result array.");
            }
        }
        
        if(isLastPage || !hasNextPage)
            return true;
        
        return false;
    }
    
    public String GetName()
    {
        return kGoogleSpain;
    }

    /**
     * A null name returns the engine's own icon, loaded once into mImage. Any other name is looked
     * up in mImagePaths, and its icon is cached in mImageObjects after the first load.
     */
    public ImageIcon GetImage(String search)
    {
        if(search == null)
        {
            if(mImage == null)
            {
                mImage = GetImageIcon(kImagePath);    
            }
            
            return mImage;
        }
        
        String path = (String)mImagePaths.get(search);
        
        ImageIcon image = (ImageIcon)mImageObjects.get(search);
        
        if(image == null)
        {
            image = GetImageIcon(path); 
            
            mImageObjects.put(search, image);
        }
        
        return image;
    }

    public String 
    GetEncoding()
    {
        return kEncoding;
    }

    /**
     * Returns the registered resource path, not a loaded icon; names that were never registered
     * give null.
     */
    public String GetImageName(String search)
    {
        return (String)mImagePaths.get(search);
    }
    
    public boolean 
    IsUpdateAvailable()
    {
        return true;
    }

    public URL GetQueryURL(String text, 
                           int startAt, 
                           String lang, 
                           Object data)
    {
        return null;
    }
    
    /**
     * Builds the advanced-search URL. If the encoding is rejected, the raw text is used instead.
     * The language filter takes precedence over the country filter: language fr adds &lr=lang_fr,
     * and country es adds &meta=cr%3DcountryES, %3D being the encoded equals sign. For a startAt
     * other than zero, only the base address is returned, and walias is never read.
     */
    public URL GetQuery(String text, String walias, HashMap queryPar, int startAt) 
                    throws MalformedURLException 
    {
        URL url = null;
        
        SELangCountryParam cp = (SELangCountryParam)queryPar.get(LANG_SEARCH);
        
        String query2;
        
        try
        {
            query2 = URLEncoder.encode(text, GetEncoding());
        }
        catch (UnsupportedEncodingException uee)
        {
            query2 = text;
        }
        
        String strURL = mSEURL;
        
        if (startAt == 0)
        {
            strURL += ("/search?" + "&ie=" + GetEncoding() + "&oe=" + GetEncoding() +
                       "&hl=es&as_ft=i&as_qdr=all");
            
            strURL += GetExtraQuery(query2, queryPar);
            
            // restrict query to the selected language or country
            if (cp != null)
            {
                if (cp.GetSearchInLanguage() == true)
                {
                    strURL += ("&lr=lang_" + cp.GetSearchLanguage());
                }
                else if (cp.GetSearchInCountry() == true)
                {
                    strURL += ("&meta=cr%3Dcountry" + cp.GetSearchCountry().toUpperCase());
                }
            }
        }
        
        url = new URL(strURL);
        
        return url;
    }
    
    /**
     * Without a ZERO entry, only &q= and the query are appended. Otherwise the index of ZERO picks
     * which of as_q, as_epq, as_oq and as_eq receives the query, and the other three are sent
     * empty. For example, index 1 with query red+car gives &as_eq=&as_q=&as_oq=&as_epq=red+car.
     * Once ZERO is present, ONE and TWO are read without a null check. An index with no matching
     * case appends nothing for that parameter.
     */
    private String GetExtraQuery(String query, HashMap queryPar)
    {
        SEParameter par0 = (SEParameter)queryPar.get(ZERO);
        
        if (par0 == null) 
        {
            return ("&q=" + query);
        }
        
        StringBuffer extraQueryBuf = new StringBuffer();
        
        switch(par0.GetSelectedIndex())
        {
            case 0:
            {
                extraQueryBuf.append("&as_eq=&as_oq=&as_epq=&as_q=" + query);
                break;
            }
            case 1:
            {
                extraQueryBuf.append("&as_eq=&as_q=&as_oq=&as_epq=" + query);
                break;
            }
            case 2:
            {
                extraQueryBuf.append("&as_eq=&as_q=&as_epq=&as_oq=" + query);
                break;
            }
            case 3:
            {
                extraQueryBuf.append("&as_q=&as_oq=&as_epq=&as_eq=" + query);
                break;
            }
        }
        
        SEParameter par1 = (SEParameter)queryPar.get(ONE);
        
        // The indexes 0 to 4 set as_occt to any, title, body, url or links, in the same order as
        // the labels in GetValueDescription.
        switch(par1.GetSelectedIndex())
        {
            case 0:
            {
                extraQueryBuf.append("&as_occt=any");
                break;
            }
            case 1:
            {
                extraQueryBuf.append("&as_occt=title");
                break;
            }
            case 2:
            {
                extraQueryBuf.append("&as_occt=body");
                break;
            }
            case 3:
            {
                extraQueryBuf.append("&as_occt=url");
                break;
            }
            case 4:
            {
                extraQueryBuf.append("&as_occt=links");
                break;
            }
        }
        
        SEParameter par2 = (SEParameter)queryPar.get(TWO);
        
        // Index 0 restricts results to the domain; index 1 adds as_dt=e so the domain is
        // excluded instead.
        switch(par2.GetSelectedIndex())
        {
            case 0: 
            {
                extraQueryBuf.append("&as_sitesearch=" + par2.GetParamText().trim());
                break;
            }
            case 1: 
            {
                extraQueryBuf.append("&as_dt=e&as_sitesearch=" + par2.GetParamText().trim());
                break;
            }
        }
        
        return extraQueryBuf.toString();
    }
    
    /**
     * The walias argument is ignored; every caller gets the same lazily built map.
     */
    public HashMap GetQueryParameters(String walias)
    {
        if (mSEParameters == null)
        {
            BuildSEParameters();
        }
        
        return mSEParameters;
    }
    
    /**
     * Maps parameter indexes 0 to 2 to resource-bundle labels; any other index gives null.
     */
    public String GetParameterDescription(String walias, 
                                          int index)
    {
        String desc = null;
        
        switch(index)
        {
            case 0:
            {
                desc = Message.Arg(GetResourceBundle(), "search.using");
                break;
            }
            case 1:
            {
                desc = Message.Arg(GetResourceBundle(), "search.text.in");
                break;
            }
            case 2:
            {
                desc = Message.Arg(GetResourceBundle(), "google.domain.filter");
                break;
            }
        }
        
        return desc;
    }
    
    /**
     * Labels for each parameter's values, in the same order as the cases in GetExtraQuery. An
     * unknown parameter or value index gives null.
     */
    public String GetValueDescription(String walias, 
                                      int par , 
                                      int index)
    {
        String desc = null;
        
        switch(par)
        {
            case 0:
            {
                switch(index)
                {
                    case 0:
                    {
                        desc = Message.Arg(GetResourceBundle(), "all.words");
                        break;
                    }
                    case 1:
                    {
                        desc = Message.Arg(GetResourceBundle(), "exact.phrase");
                        break;
                    }
                    case 2:
                    {
                        desc = Message.Arg(GetResourceBundle(), "any.word");
                        break;
                    }
                    case 3:
                    {
                        desc = Message.Arg(GetResourceBundle(), "none.of.words");
                        break;
                    }
                }
                break;
            }
            case 1:
            {
                switch(index)
                {
                     case 0:
                     {
                         desc = Message.Arg(GetResourceBundle(), "text.anywhere");
                         break;
                     }
                     case 1:
                     {
                         desc = Message.Arg(GetResourceBundle(), "text.in.title");
                         break;
                     }
                     case 2: 
                     {
                         desc = Message.Arg(GetResourceBundle(), "text.in.body");
                         break;
                     }
                     case 3:
                     {
                         desc = Message.Arg(GetResourceBundle(), "text.in.url");
                         break;
                     }
                     case 4:
                     {
                         desc = Message.Arg(GetResourceBundle(), "text.in.link");
                         break;
                     }
                }
                break;
            }
            case 2:
            {
                switch(index)
                {
                     case 0:
                     {
                         desc = Message.Arg(GetResourceBundle(), "only");
                         break;
                     }
                     case 1:
                     {
                         desc = Message.Arg(GetResourceBundle(), "dont");
                         break;
                     }
                }
                break;
            }
        }
        
        return desc;
    }
    
    /**
     * The other parameter methods handle indexes 0 to 2, and this returns 3.
     */
    public int GetMaxParameterIndex()
    {
        return 3;
    }
    
    /**
     * Returns a fresh array of type codes for each index; index 2 has three codes, indexes 0 and 1
     * have two each, and any other index gives null.
     */
    public int [] 
    GetParameterType(int index)
    {
        int [] par = null;
        
        switch(index)
        {
            case 0:
            {
                par = new int [] {0, 1};
                break;
            }
            case 1:
            {
                par = new int [] {0, 1};
                break;
            }
            case 2:
            {
                par = new int [] {1, 0, 2};
                break;
            }
        }
        
        return par;
    }
    
    /**
     * Maps each parameter key to the keys of its choices: ZERO has four (the four as_* query
     * fields), ONE has five (the as_occt values), and TWO has two (restrict or exclude the
     * domain). Every call replaces the whole map.
     */
    public void BuildSEParameters()
    {
        mSEParameters = new HashMap();
        
        ArrayList keyList = new ArrayList();
        
        keyList.add(ZERO);
        keyList.add(ONE);
        keyList.add(TWO);
        keyList.add(THREE);
        
        mSEParameters.put(ZERO, keyList);
        
        keyList = new ArrayList();
        
        keyList.add(ZERO);
        keyList.add(ONE);
        keyList.add(TWO);
        keyList.add(THREE);
        keyList.add(FOUR);
        
        mSEParameters.put(ONE, keyList);

        keyList = new ArrayList();
        
        keyList.add(ZERO);
        keyList.add(ONE);
        
        mSEParameters.put(TWO, keyList);
    }
    
    /**
     * Built on the first call and returned as the same list afterwards. Codes are stored
     * lowercase, and GetQuery upper-cases the selected country when it appends it.
     */
    public ArrayList 
    GetCountries()
    {
       if (mCountries != null)
       {
           return mCountries;
       }
       
       mCountries = new ArrayList();
       
       mCountries.add("ae");
       mCountries.add("at");
       mCountries.add("be");
       mCountries.add("ca");
       mCountries.add("ch");
       mCountries.add("cl");
       mCountries.add("es");
       mCountries.add("hu");
       mCountries.add("il");
       mCountries.add("in");
       mCountries.add("je");
       mCountries.add("jp");
       mCountries.add("kr");
       mCountries.add("ls");
       mCountries.add("nz");
       mCountries.add("uk");
       mCountries.add("th");
       mCountries.add("ar");
       mCountries.add("au");
       mCountries.add("br");
       mCountries.add("co");
       mCountries.add("do");
       mCountries.add("fj");
       mCountries.add("gr");
       mCountries.add("hk");
       mCountries.add("mx");
       mCountries.add("mt");
       mCountries.add("nf");
       mCountries.add("ni");
       mCountries.add("np");
       mCountries.add("pa");
       mCountries.add("pe");
       mCountries.add("pk");
       mCountries.add("pr");
       mCountries.add("py");
       mCountries.add("sg");
       mCountries.add("uy");
       mCountries.add("tr");
       mCountries.add("tw");
       mCountries.add("ve");
       mCountries.add("vn");
       mCountries.add("as");
       mCountries.add("bi");
       mCountries.add("cd");
       mCountries.add("de");
       mCountries.add("dj");
       mCountries.add("dk");
       mCountries.add("fi");
       mCountries.add("fm");
       mCountries.add("fr");
       mCountries.add("gg");
       mCountries.add("gl");
       mCountries.add("gm");
       mCountries.add("hn");
       mCountries.add("ie");
       mCountries.add("it");
       mCountries.add("li");
       mCountries.add("lu");
       mCountries.add("lt");
       mCountries.add("lv");
       mCountries.add("ms");
       mCountries.add("mu");
       mCountries.add("mw");
       mCountries.add("nl");
       mCountries.add("pl");
       mCountries.add("pn"); 
       mCountries.add("pt"); 
       mCountries.add("rw"); 
       mCountries.add("sh"); 
       mCountries.add("sm");   
       mCountries.add("td"); 
       mCountries.add("vg"); 
       mCountries.add("ro"); 
       mCountries.add("ph"); 
       mCountries.add("ec"); 
       mCountries.add("cn"); 
       mCountries.add("no"); 
       mCountries.add("za"); 
       mCountries.add("bo");
       
       return mCountries;
    }

    /**
     * Built once, like the country list. Codes are appended verbatim after lang_, so a code such
     * as zh-TW would give &lr=lang_zh-TW.
     */
    public ArrayList 
    GetLanguages()
    {
       if (mLanguages != null)
       {
           return mLanguages;
       }
       
       mLanguages = new ArrayList();
       
       mLanguages.add("en");
       mLanguages.add("fr");
       mLanguages.add("nl");
       mLanguages.add("es");
       mLanguages.add("de");
       mLanguages.add("hu");
       mLanguages.add("iw");
       mLanguages.add("pt");
       mLanguages.add("el");
       mLanguages.add("ko");
       mLanguages.add("ja");
       mLanguages.add("sv");
       mLanguages.add("it");
       mLanguages.add("ru");
       mLanguages.add("pl");
       mLanguages.add("lv");
       mLanguages.add("lt");
       mLanguages.add("da");
       mLanguages.add("zh-TW");
       mLanguages.add("zh");
       mLanguages.add("tr");
       mLanguages.add("no");
       mLanguages.add("vn");
       mLanguages.add("ro");
        
       return mLanguages;
    }
    
    /**
     * Delegates to the inherited country-name lookup without changing the code.
     */
    public String 
    GetDisplayCountryString(String code)
    {
        return GetDisplayCountryStringSE(code);
    }

    /**
     * Delegates to the inherited language-name lookup without changing the code.
     */
    public String 
    GetDisplayLanguageString(String code)
    {
        return GetDisplayLanguageStringSE(code);
    }
    
    public URL 
    GetSearchTargetQuery(String domain) throws MalformedURLException
    {
        return new URL(mSEURL + "/search?q=site%3A" + domain + "&filter=0&hl=es");
    }
    
    public static String GetDomain(String url, 
                                   boolean convertToLowerCase)
    {
        if(url == null)
            return null;

        int index = url.indexOf("://");
        
        if(index != -1)
            url = url.substring(index + 3);

        index = url.indexOf("/");
        
        if(index != -1)
            url = url.substring(0, index);

        if(convertToLowerCase)
            return url.toLowerCase();
        
        return url;
    }
    
    /**
     * Equal strings always give the same hash code, so every engine that returns the hash of
     * "Google" reports this same parent id.
     */
    public int GetParentId()
    {
        return (new String("Google")).hashCode();
    }
    
}
