/*
 * Adapts one Catalan-language search site to the shared SearchEngine framework: it builds query
 * URLs, pulls result links, titles and summaries out of returned HTML with regular expressions,
 * and reads the total-results count. Paging is stateful: ExtractURLsFromPage stores the next-page
 * link in mNextPageURL, and GetQueryURL reuses that link for any non-zero result offset. Per-name
 * settings come from mProperties, which the constructor fills through AddSubSearchEngine.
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

public class LaTecla
  extends SearchEngine
  implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription, ISearchEngineResults
{
  private static final int kDefaultResultsPerPage = 20;
  private static final String kName = " LaTecla";
  private static final String kImagePath = "com/evdevel/awebrank/searchengine/latecla.gif";
  
  public LaTecla()
  {
    // Registers the single sub-engine key "LaTecla" with its icon, language and country codes,
    // both search-in flags false and category "gen"; the property getters below look up this key.
    AddSubSearchEngine("LaTecla", "com/evdevel/awebrank/searchengine/latecla.gif", "ca", "ct", false, false, "gen");
  }
  
  /**
   * Ignores the name argument and returns the same label for any key.
   */
  public String GetDisplayName(String pSearchEngineName)
  {
    return "La Tecla";
  }
  
  public String GetCategory(String pSearchEngineName)
  {
    return this.mProperties.get(pSearchEngineName).getCategory();
  }
  
  public String[] GetLanguage(String pSearchEngineName)
  {
    return this.mProperties.get(pSearchEngineName).getLanguage();
  }
  
  public String[] GetCountry(String pSearchEngineName)
  {
    return this.mProperties.get(pSearchEngineName).getCountry();
  }
  
  public boolean GetSearchInCountry(String pSearchEngineName)
  {
    return this.mProperties.get(pSearchEngineName).isSearchInCountry();
  }
  
  public boolean GetSearchInLanguage(String pSearchEngineName)
  {
    return this.mProperties.get(pSearchEngineName).isSearchInLanguage();
  }
  
  /**
   * Built once, on first call, from the keys of mProperties, and then cached.
   */
  public ArrayList GetSubSearchEngineList()
  {
    if (this.mSubSearchEngineList == null)
    {
      this.mSubSearchEngineList = new ArrayList();
      Enumeration keys = this.mProperties.keys();
      while (keys.hasMoreElements()) {
        this.mSubSearchEngineList.add(keys.nextElement());
      }
    }
    return this.mSubSearchEngineList;
  }
  
  /**
   * Starts from the first-page URL and appends the page number only when it is above 1. For
   * example, cResults 3 gives the first-page URL plus "&pagina=3", while 0 or 1 returns the
   * first-page URL unchanged.
   */
  public URL GetQueryURLForPageN(Query query, int cResults, String pSearchEngineName)
    throws MalformedURLException, UnsupportedEncodingException
  {
    URL url = GetQueryURL(query, 0, pSearchEngineName);
    if (url == null) {
      return null;
    }
    if (cResults <= 1) {
      return url;
    }
    String cUrl = url.toString();
    cUrl = cUrl + "&pagina=" + cResults;
    return new URL(cUrl);
  }
  
  public int GetPageAproximationForPosition(int position)
  {
    return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
  }
  
  /**
   * For offset 0 the URL is built from the UTF-8-encoded query name. Any other offset returns the
   * link saved by the last ExtractURLsFromPage call, so that call must come first.
   */
  public URL GetQueryURL(Query query, int cResults, String pSearchEngineName)
    throws MalformedURLException, UnsupportedEncodingException
  {
    String AcquisitionIdentifier = URLEncoder.encode(query.GetName(), "UTF-8");
    String SearchingUrl = "http://www.latecla.cat";
    String QueryUrl;
    if (cResults == 0) {
      QueryUrl = SearchingUrl + "/index.php?b=" + AcquisitionIdentifier + "&p=0&g=0&page=versio6&se=1";
    } else {
      QueryUrl = this.mNextPageURL;
    }
    return new URL(QueryUrl);
  }
  
  /**
   * Group 1 is the result href and group 2 is the link text. Group 3 is the optional text after
   * the "Resum:" label. The lookahead stops the summary search from running into the next result
   * block.
   */
  private static final String kRegEx = "<dl>\\s+<dt><a\\s+class=link\\s+href=\"([^\"]*?)\"\\s+target=blank>\\s*(.*?)\\s*</a>(?:(?:(?!<dl>\\s+<dt>).)*?<font\\s+class=text><b>Resum\\:</b>\\s*(.*?)\\s*</font>\\s+)?";
  private static Pattern mRegEx = null;
  
  private Pattern GetRegExPattern()
  {
    if (mRegEx == null) {
      // The flags 2 and 0x20 are CASE_INSENSITIVE and DOTALL, so tags match in any case and '.'
      // spans line breaks. The pattern is compiled lazily and shared by all instances.
      mRegEx = Pattern.compile("<dl>\\s+<dt><a\\s+class=link\\s+href=\"([^\"]*?)\"\\s+target=blank>\\s*(.*?)\\s*</a>(?:(?:(?!<dl>\\s+<dt>).)*?<font\\s+class=text><b>Resum\\:</b>\\s*(.*?)\\s*</font>\\s+)?", 2 | 0x20);
    }
    return mRegEx;
  }
  
  /**
   * The greedy "html.*" places the lazy href capture on the last href before the next-page link
   * text.
   */
  private static final String kNextRegEx = "html.*href=(.*?)>P&aacute;gina\\s+seg";
  private static Pattern mNextRegEx = null;
  
  private Pattern GetNextRegExPattern()
  {
    if (mNextRegEx == null) {
      mNextRegEx = Pattern.compile("html.*href=(.*?)>P&aacute;gina\\s+seg", 2 | 0x20);
    }
    return mNextRegEx;
  }
  
  /**
   * Captures the text between "Totals:&nbsp;" and the next '<'.
   */
  private static final String kNoResultsRegEx = "<font\\s+class=TituloSeccion>Totals\\:&nbsp;(.*?)<";
  private static Pattern mNoResultsRegEx = null;
  
  private Pattern GetNoResultsRegExPattern()
  {
    if (mNoResultsRegEx == null) {
      mNoResultsRegEx = Pattern.compile("<font\\s+class=TituloSeccion>Totals\\:&nbsp;(.*?)<", 2 | 0x20);
    }
    return mNoResultsRegEx;
  }
  
  public String ExtractResultsFromPage(String cPageContent, String pSearchEngineName)
    throws Exception
  {
    Matcher Matcher = GetNoResultsRegExPattern().matcher(cPageContent);
    // When no total is found, the count reported is "0".
    if (Matcher.find()) {
      return GetSearchResults(Matcher.group(1));
    }
    return "0";
  }
  
  public boolean ExtractURLsFromPage(String RetrievedPage, ArrayList Urls, String pSearchEngineName)
    throws Exception
  {
    GetURLsFromPage(RetrievedPage, Urls, pSearchEngineName);
    // Saves the next-page link here, where GetQueryURL reads it for the following page.
    this.mNextPageURL = GetNext(RetrievedPage, pSearchEngineName);
    // Passes true, so the result equals the two-argument IsLastPage check.
    return IsLastPage(Urls.size(), this.mNextPageURL, pSearchEngineName, true);
  }
  
  private static final String kSEName = "LaTecla";
  private static final String kSEURL = "http://www.latecla.cat";
  
  public String GetNext(String cPageContent, String pSearchEngineName)
    throws Exception
  {
    // The captured next link, taken through LastPage, gets the site root as its prefix.
    return GetNextWithPrefix("http://www.latecla.cat", LastPage(cPageContent, GetNextRegExPattern()));
  }
  
  public void GetURLsTitleDescriptionFromPage(String RetrievedPage, ArrayList Urls, String pSearchEngineName, boolean bGetTitleDescription)
    throws Exception
  {
    // Resolves the given name through GetSearchEngineName before parsing.
    String cSearchEngineName = GetSearchEngineName(pSearchEngineName);
    GetURLsFromPage(RetrievedPage, Urls, cSearchEngineName, bGetTitleDescription);
  }
  
  public void GetURLsFromPage(String RetrievedPage, ArrayList Urls, String pSearchEngineName) throws Exception
  {
    GetURLsFromPage(RetrievedPage, Urls, pSearchEngineName, false);
  }
  
  public void GetURLsFromPage(String cPageContent, ArrayList Urls, String pSearchEngineName, boolean bGetTitleDescription)
    throws Exception
  {
    GetURLs(Urls, cPageContent, GetRegExPattern(), "UTF-8", bGetTitleDescription);
    // Sends the collected list to AddDomainToURL with the site root after the regex pass.
    AddDomainToURL(Urls, "http://www.latecla.cat");
  }
  
  public boolean IsLastPage(int nUrlsCount, String cNextPageURL, String cSearchEngineName, boolean bDeleteLastPage)
    throws Exception
  {
    boolean bIsLast = IsLastPage(nUrlsCount, cNextPageURL);
    // When bDeleteLastPage is false, the result is always true, whatever the base check says.
    return (bIsLast) || (!bDeleteLastPage);
  }
  
  public String GetName()
  {
    return " LaTecla";
  }
  
  public ImageIcon GetImage(String pSearchEngineName)
  {
    // A null name uses the single cached mImage. Any other name gets its own cache entry in
    // mImageObjects, loaded from the same image path.
    if (pSearchEngineName == null)
    {
      if (this.mImage == null) {
        this.mImage = GetImageIcon("com/evdevel/awebrank/searchengine/latecla.gif");
      }
      return this.mImage;
    }
    ImageIcon cImage = this.mImageObjects.get(pSearchEngineName);
    if (cImage == null)
    {
      cImage = GetImageIcon("com/evdevel/awebrank/searchengine/latecla.gif");
      this.mImageObjects.put(pSearchEngineName, cImage);
    }
    return cImage;
  }
  
  public String GetEncoding()
  {
    return "UTF-8";
  }
  
  public String GetImageName(String pSearchEngineName)
  {
    return this.mProperties.get(pSearchEngineName).getImagePath();
  }
}
