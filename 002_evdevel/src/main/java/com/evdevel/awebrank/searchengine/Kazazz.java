/*
 * Adapts one search site to the shared SearchEngine framework. It builds query URLs, pulls result
 * links, titles and descriptions out of the returned HTML with regular expressions, reads the
 * total result count, and follows the "Next Results" link to page further. The constructor
 * registers a single sub-engine whose stored properties back the per-sub-engine getters.
 * ExtractURLsFromPage stores the next-page link in mNextPageURL, and GetQueryURL returns that
 * stored link for any nonzero page, so page 0 must be fetched and parsed before later pages.
 * Compiled patterns are cached in static fields on first use.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Kazazz
  extends SearchEngine
  implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription
{
  /**
   * Page size used for position-to-page estimates; it matches the step of 10 used for the offset
   * in GetQueryURLForPageN.
   */
  private static final int kDefaultResultsPerPage = 10;
  





  private static final String kName = " Kazazz";
  





  private static final String kImagePath = "com/evdevel/awebrank/searchengine/kazazz.gif";
  





  /**
   * Group 1 captures the result link, group 2 the anchor text taken as the title, and group 3 the
   * text after the answer-tip script, taken as the description.
   */
  private static final String kRegExUrlTitleDescription = "<p\\s+style=[^>]*?><font[^>]*?><a[^>]*?href=\"([^\"]*?)\"[^>]*?>(.*?)</a>.*?<span\\s+id=\"answerTipEnabled\"></span></script>(.*?)</a><br>";
  





  private static Pattern mRegEx;
  





  /**
   * The greedy leading "html.*" with DOTALL backtracks to the last href on the page that is
   * immediately followed by "Next Results" text.
   */
  private static final String kNextRegEx = "html.*href=\"([^\"]*?)\">Next\\s+Results";
  





  private static Pattern mNextRegEx;
  





  /**
   * Captures the total count from text shaped like "Top 1-10 of N <strong>"; group 1 is passed as
   * is to GetSearchResults.
   */
  private static final String kNoResultsRegEx = ">Top\\s+\\d+\\-\\d+\\s+of\\s+(.*?)\\s+<strong>";
  





  private static Pattern mNoResultsRegEx;
  





  public Kazazz()
  {
    // Registers the only sub-engine, keyed "Kazazz"; the getters below read mProperties by
    // sub-engine name, and this is the only entry the class adds.
    AddSubSearchEngine("Kazazz", "com/evdevel/awebrank/searchengine/kazazz.gif", "en", "us", false, false, "gen");
  }
  




  private static final String kSEName = "Kazazz";
  




  private static final String kSEURL = "http://www.kazazz.com/cgi-bin/s/";
  





  public String GetDisplayName(String subSearchEngine)
  {
    return "Kazazz";
  }
  





  public String GetCategory(String subSearchEngine)
  {
    return mProperties.get(subSearchEngine).getCategory();
  }
  





  public String[] GetLanguage(String subSearchEngine)
  {
    return mProperties.get(subSearchEngine).getLanguage();
  }
  





  public String[] GetCountry(String subSearchEngine)
  {
    return mProperties.get(subSearchEngine).getCountry();
  }
  





  public boolean GetSearchInCountry(String subSearchEngine)
  {
    return mProperties.get(subSearchEngine).isSearchInCountry();
  }
  





  public boolean GetSearchInLanguage(String subSearchEngine)
  {
    return mProperties.get(subSearchEngine).isSearchInLanguage();
  }
  





  public ArrayList GetSubSearchEngineList()
  {
    // Built once from the property keys; later calls return the same list, so keys added to
    // mProperties afterwards do not appear.
    if (mSubSearchEngineList == null) {
      mSubSearchEngineList = new ArrayList();
      Enumeration e = mProperties.keys();
      while (e.hasMoreElements()) {
        mSubSearchEngineList.add(e.nextElement());
      }
    }
    return mSubSearchEngineList;
  }
  


  public URL GetQueryURLForPageN(Query query, int page, String subSearchEngine)
    throws MalformedURLException, UnsupportedEncodingException
  {
    URL u = GetQueryURL(query, 0, subSearchEngine);
    if (u == null) return null;
    if (page <= 1) {
      return u;
    }
    String sURL = u.toString();
    // For example, page 3 gives an offset of (3-1)*10 = 20, which is appended as "&s=20" to the
    // first-page URL; page 1 and below return the first-page URL unchanged.
    sURL = sURL + "&s=" + (page - 1) * 10;
    
    return new URL(sURL);
  }
  


  public int GetPageAproximationForPosition(int position)
  {
    return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
  }
  



  public URL GetQueryURL(Query query, int page, String subSearchEngine)
    throws MalformedURLException, UnsupportedEncodingException
  {
    String enQu = URLEncoder.encode(query.GetName(), "UTF-8");
    
    String baseURL = "http://www.kazazz.com/cgi-bin/s/";
    String url;
    // Page 0 builds a fresh keyword search. Any other page value reuses mNextPageURL, which was
    // set by the last ExtractURLsFromPage call. The page number itself is therefore ignored, and
    // the result depends on call order.
    if (page == 0) {
      url = baseURL + "search.cgi?keywords=" + enQu;
    } else {
      url = mNextPageURL;
    }
    return new URL(url);
  }
  



  public String ExtractResultsFromPage(String sData, String subSearchEngine)
    throws Exception
  {
    Pattern mNoResultsRegEx = GetNoResultsRegExPattern();
    Matcher mm = mNoResultsRegEx.matcher(sData);
    Matcher m = null;
    // Stays "0" when the count text is not found on the page.
    String results = "0";
    if (mm.find()) {
      results = GetSearchResults(mm.group(1));
    }
    return results;
  }
  



  public boolean ExtractURLsFromPage(String sData, ArrayList URLs, String subSearchEngine)
    throws Exception
  {
    GetURLsFromPage(sData, URLs, subSearchEngine);
    
    // Must run after link extraction and before any GetQueryURL call with a nonzero page, because
    // that call reads this field.
    mNextPageURL = GetNext(sData, subSearchEngine);
    
    return IsLastPage(URLs.size(), mNextPageURL, subSearchEngine, true);
  }
  


  public String GetNext(String sData, String subSearchEngine)
    throws Exception
  {
    // The captured link is combined with the cgi base path by GetNextWithPrefix.
    String lastPage = LastPage(sData, GetNextRegExPattern());
    String diffUrl = "http://www.kazazz.com/cgi-bin/s/";
    return GetNextWithPrefix(diffUrl, lastPage);
  }
  



  public void GetURLsTitleDescriptionFromPage(String sData, ArrayList URLs, String subSearchEngine, boolean useCache)
    throws Exception
  {
    // Passes the name through GetSearchEngineName first, unlike the three-argument overload, which
    // passes the name as given.
    GetURLsFromPage(sData, URLs, GetSearchEngineName(subSearchEngine), useCache);
  }
  


  public void GetURLsFromPage(String sData, ArrayList URLs, String subSearchEngine)
    throws Exception
  {
    GetURLsFromPage(sData, URLs, subSearchEngine, false);
  }
  


  public void GetURLsFromPage(String sData, ArrayList URLs, String subSearchEngine, boolean useCache)
    throws Exception
  {
    // Passes UTF-8 as the page encoding, the same value GetEncoding reports.
    GetURLs(URLs, sData, GetRegExPattern(), "UTF-8", useCache);
  }
  





  public boolean IsLastPage(int URLCount, String nextURL, String subSearchEngine, boolean useCache)
    throws Exception
  {
    // The sub-engine name and cache flag are ignored; the decision rests only on the inherited
    // two-argument check of URL count and next link.
    return IsLastPage(URLCount, nextURL);
  }
  





  public String GetName()
  {
    return " Kazazz";
  }
  





  public ImageIcon GetImage(String subSearchEngine)
  {
    // A null sub-engine shares the single mImage. Named sub-engines each get their own icon cached
    // in mImageObjects, loaded from the same resource on first request.
    if (subSearchEngine == null) {
      if (mImage == null) mImage = GetImageIcon("com/evdevel/awebrank/searchengine/kazazz.gif");
      return mImage;
    }
    ImageIcon image = mImageObjects.get(subSearchEngine);
    if (image == null) {
      image = GetImageIcon("com/evdevel/awebrank/searchengine/kazazz.gif");
      mImageObjects.put(subSearchEngine, image);
    }
    return image;
  }
  





  public String GetEncoding()
  {
    return "UTF-8";
  }
  





  public String GetImageName(String subSearchEngine)
  {
    return mProperties.get(subSearchEngine).getImagePath();
  }
  





  private Pattern GetRegExPattern()
  {
    // Compiled with CASE_INSENSITIVE and DOTALL so that matches can span line breaks in the HTML;
    // later calls reuse the static pattern.
    if (mRegEx == null) {
      mRegEx = Pattern.compile("<p\\s+style=[^>]*?><font[^>]*?><a[^>]*?href=\"([^\"]*?)\"[^>]*?>(.*?)</a>.*?<span\\s+id=\"answerTipEnabled\"></span></script>(.*?)</a><br>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mRegEx;
  }
  





  private Pattern GetNextRegExPattern()
  {
    if (mNextRegEx == null) {
      mNextRegEx = Pattern.compile("html.*href=\"([^\"]*?)\">Next\\s+Results", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mNextRegEx;
  }
  





  private Pattern GetNoResultsRegExPattern()
  {
    if (mNoResultsRegEx == null) {
      mNoResultsRegEx = Pattern.compile(">Top\\s+\\d+\\-\\d+\\s+of\\s+(.*?)\\s+<strong>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    return mNoResultsRegEx;
  }
}
