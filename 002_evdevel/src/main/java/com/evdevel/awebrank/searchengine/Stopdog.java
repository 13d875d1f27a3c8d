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

/**
 * Stopdog engine with a single sub-engine, "Stopdog" (en/us, category "gen"). Later pages are
 * reached by following the "Next" link scraped from the previous page, not by building an offset
 * URL.
 */
public class Stopdog extends SearchEngine implements ISearchEngine, ISearchEngine2,
    ISearchEnginePageN, ISearchEngineParser, ISearchEngineResults
{
  /**
   * Results per page used only for estimating the page from a position, e.g. position 45 at 20 per
   * page.
   */
  private static final int kDefaultResultsPerPage = 20;

  /**
   * Special regular expression for getting the keyword from the next URL.
   */
  private static final String kRegExKWEncoded = "\\S+q=(.*?)&\\S+";

  /**
   * Pattern instance for {@link #kRegExKWEncoded}.
   */
  private static Pattern mRegExKWEncoded;

  /**
   * The leading space is part of the value returned by GetName.
   */
  private static final String kName = " Stopdog";

  /**
   * Path to the search engine image.
   */
  private static final String kImagePath =
      "com/evdevel/awebrank/searchengine/stopdog.gif";

  /**
   * Regular expression string for search engine.
   */
  private static final String kRegEx =
      "<li>\\s*<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+style";

  /**
   * Compiled lazily by GetRegExPattern and shared by all instances.
   */
  private static Pattern mRegEx;

  /**
   * Regular expression string for searching in search engine the URL for next
   * page.
   */
  private static final String kNextRegEx =
      "class=\"next\">.*?<a\\s+href='(.*?)'>Next";

  private static Pattern mNextRegEx;

  /**
   * Regular expression string for searching in search engine the number of results part.
   */
  private static final String kNoResultsRegEx =
      "\\d+\\s+\\-\\s+\\d+</span>\\s+of\\s+<span\\s+class=\"statusnav_results\">(.*?)</span>";

  private static Pattern mNoResultsRegEx;

  /**
   * Name of the search engine.
   */
  private static final String kSEName = "Stopdog";

  /**
   * URL of the search engine.
   */
  private static final String kSEURL = "http://www.stopdog.com";

  public Stopdog()
  {
    // Registers the only sub-engine. The property getters below look it up by this same name, so a
    // different key yields a null properties entry.
    AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
  }

  public String GetDisplayName(String aSearchEngine)
  {
    return kSEName;
  }

  public String GetCategory(String aSearchEngine)
  {
    SearchEngineProperties prop =
        mProperties.get(aSearchEngine);
    return prop.getCategory();
  }

  public String[] GetLanguage(String aSearchEngine)
  {
    SearchEngineProperties prop =
        mProperties.get(aSearchEngine);
    return prop.getLanguage();
  }

  public String[] GetCountry(String aSearchEngine)
  {
    SearchEngineProperties prop =
        mProperties.get(aSearchEngine);
    return prop.getCountry();
  }

  public boolean GetSearchInCountry(String aSearchEngine)
  {
    SearchEngineProperties prop =
        mProperties.get(aSearchEngine);
    return prop.isSearchInCountry();
  }

  public boolean GetSearchInLanguage(String aSearchEngine)
  {
    SearchEngineProperties prop =
        mProperties.get(aSearchEngine);
    return prop.isSearchInLanguage();
  }

  public ArrayList GetSubSearchEngineList()
  {
    if (mSubSearchEngineList == null)
    {
      mSubSearchEngineList = new ArrayList();
      Enumeration keys = mImagePaths.keys();
      while (keys.hasMoreElements())
        mSubSearchEngineList.add(keys.nextElement());
    }
    return mSubSearchEngineList;
  }

  public URL GetQueryURLForPageN(Query aQuery, int aPageNumber,
      String aCountry) throws MalformedURLException,
      UnsupportedEncodingException
  {
    // Always builds the first-page URL. Page 0 selects the fixed search URL rather than
    // mNextPageURL.
    URL url = GetQueryURL(aQuery, 0, aCountry);
    if (url == null)
      return null;
    // Pages 0 and 1 both map to the first page.
    if (aPageNumber <= 1)
      return url;

    String urlString = url.toString();
    // Appends the offset of the first result on the page, e.g. page 3 gives "&limit=40" (two pages
    // of 20).
    urlString = urlString + "&limit=" + ((aPageNumber - 1) * 20);
    return new URL(urlString);
  }

  public int GetPageAproximationForPosition(int aPosition)
  {
    return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
  }
  
  public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
      throws MalformedURLException, UnsupportedEncodingException
  {
	// URLEncoder encodes spaces as '+', so the replacement below only touches whitespace left over
	// after encoding.
	String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
	// the query string don't tolerate spaces
	// so we replace them with the %20 escape sequence
	query = query.replaceAll("\\s+", "%20");
	String url = kSEURL;
    // Only page 0 builds a URL from the query. Any other value reuses the link stored by the last
    // ExtractURLsFromPage call, so that call must run first.
    if (aPageNumber == 0)
    {
      url +="/search?s=w&q=" + query;
    }
    else
    {
      // If no next link was stored yet, this is null and the URL constructor throws.
      url = mNextPageURL;
    }
    return new URL(url);
  }

  public String ExtractResultsFromPage(String aPage, String aSEName)
      throws Exception
  {
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher(aPage);
    String noResults = null;
    // A page without the "x - y of N" status line reports "0" results instead of null.
    if (matcher.find())
    {
      noResults = matcher.group(1);
      noResults = GetSearchResults(noResults);
    }
    else
      return "0";

    return noResults;
  }

  public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
      String aSEName) throws Exception
  {
    GetURLsFromPage(aPage, aResult, aSEName);
    // Must run after parsing the current page, because GetQueryURL for later pages reads this
    // field.
    mNextPageURL = GetNext(aPage, aSEName);
    // aNewResults is passed as true, so only the result count and the next link decide whether
    // this is the last page.
    return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
  }

  private Pattern GetRegExPatternKWEncoded()
  {
    if (mRegExKWEncoded == null)
    {
      mRegExKWEncoded = Pattern.compile(kRegExKWEncoded, Pattern.DOTALL
          | Pattern.CASE_INSENSITIVE);
    }
    return mRegExKWEncoded;
  }

  public String GetNext(String aPage, String aSearchEngineName)
      throws Exception
  {
    // The keyword is re-encoded as UTF-8 only when ContainsASCIICharacters reports false for it.
    // Otherwise the link is kept as scraped, with whitespace turned into %20.
    String next = LastPage(aPage, GetNextRegExPattern());
    Matcher matcher = GetRegExPatternKWEncoded().matcher(next);

    String KWEncoded = null;
    if (matcher.find())
    {
      String keyword = matcher.group(1);
      if (!ContainsASCIICharacters(keyword))
        KWEncoded = URLEncoder.encode(keyword, "UTF-8");
    }

    if (KWEncoded == null)
    {
      // The scraped href may hold raw spaces, which would make the URL invalid.
      next = next.replaceAll("\\s+", "%20");
      return GetNextWithPrefix(kSEURL, next);
    }
    // URLEncoder output contains no '$' or '\', so it is safe as a replaceAll replacement string.
    // Only the first q=...& is rewritten, as far as the lazy match reaches.
    next = next.replaceAll("q=(.*?)&", "q=" + KWEncoded + "&");
    return GetNextWithPrefix(kSEURL, next);
  }

  public void GetURLsFromPage(String aPage, ArrayList aResult,
      String aSEName) throws Exception
  {
    GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
  }

  public boolean IsLastPage(int aResultSize, String aNextPageURL,
      String aSEName, boolean aNewResults) throws Exception
  {
    // Last page when the base check says so, or when the caller found no new results.
    return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
  }

  /**
   * Get the local name of the search engine. This name is appended to the
   * language code before getting the properties from the properties file.
   * 
   * @return the local name of this search engine
   */
  public String GetName()
  {
    return kName;
  }

  /**
   * Get the image related to this search engine.
   * 
   * @param aCountry
   *          the country determining the icon used
   * 
   * @return the image related to this search engine
   */
  public ImageIcon GetImage(String aCountry)
  {
    // A null country uses one shared icon. Each other country gets its own cached instance, loaded
    // once from the same image path.
    if (aCountry == null)
    {
      if (mImage == null)
        mImage = GetImageIcon(kImagePath);
      return mImage;
    }

    ImageIcon image = mImageObjects.get(aCountry);
    if (image == null)
    {
      image = GetImageIcon(kImagePath);
      mImageObjects.put(aCountry, image);
    }
    return image;
  }

  /**
   * Get the encoding of the page from this search engine.
   * 
   * @return the encoding
   */
  public String GetEncoding()
  {
    return "UTF-8";
  }

  public String GetImageName(String aSearchEngine)
  {
    return mImagePaths.get(aSearchEngine);
  }

  public String GetSubmissionURL(String aSubSearchEngineName)
  {
    return "http://www.google.com/addurl/?continue=/addurl";
  }

  public String GetGroupParent(String aSubSearchEngineName)
  {
    // Returns null only for the exact name "Google". Every other name gets an empty parent.
    if (aSubSearchEngineName.equals("Google"))
      return null;
    // TODO: internationalize it.
    return "";
  }

  public String GetDescriptionURL(String aSearchEngineName)
  {
    return "google.html";
  }

  public String GetImageURL(String aSearchEngineName)
  {
    return "google.gif";
  }

  /**
   * Get the regular expression pattern from this object.
   * 
   * @return the pattern
   */
  private Pattern GetRegExPattern()
  {
    if (mRegEx == null)
    {
      mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL
          | Pattern.CASE_INSENSITIVE);
    }
    return mRegEx;
  }

  /**
   * Get the regular expression pattern for next page from this object.
   * 
   * @return the pattern
   */
  private Pattern GetNextRegExPattern()
  {
    if (mNextRegEx == null)
    {
      mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL
          | Pattern.CASE_INSENSITIVE);
    }
    return mNextRegEx;
  }

  /**
   * Get the regular expression pattern for results from this object.
   * 
   * @return the pattern
   */
  private Pattern GetNoResultsRegExPattern()
  {
    if (mNoResultsRegEx == null)
    {
      mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL
          | Pattern.CASE_INSENSITIVE);
    }
    return mNoResultsRegEx;
  }
}
