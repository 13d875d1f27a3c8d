package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Search engine over a set of Superpages locales. Each locale is stored in mLocales under
 * "Superpages." plus the locale name, and that key is also the sub-engine name used by every
 * name-taking method.
 */
public class Superpages
    extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
               ISearchEnginePageN, ISearchEngineParser, ISearchEngine4,
               ISearchEngineWithLocalSettings
{

  private static final int kDefaultResultsPerPage = 30;
  private static final String kName = "Superpages Engines";
  private static final String kImagePath =
                              "com/evdevel/awebrank/searchengine/superpages.gif";

  /**
   * Greedy ".*" with DOTALL backtracks from the end of the page, so group 1 is the href of the
   * last anchor whose text starts with "Next", not the first.
   */
  private static final String kNextRegEx = "<html.*href=\"([^\"]*?)\"\\s*>Next";
  private static Pattern mNextRegEx;

  /**
   * Greedy ".*" picks the last "end right-col ... ADIMPORT" marker. Group 1 is everything after it
   * up to "</html>", which is the part searched for listings.
   */
  private static final String kOmitSponsoredRegEx =
      "<html.*<!\\-\\-end\\s+right\\-col\\s*\\d+\\s+ADIMPORT\\d+\\-\\->(.*?)</html>";
  private static Pattern mOmitSponsoredRegEx;
  
  /**
   * Group 1 is the listing title. Group 2 is the link target; the repeated prefix group consumes
   * everything up to the last "&amp;LOC=" or "&amp;dest=", so only the text after it is captured.
   * The link part is optional, so a listing with no website link still matches and group 2 is
   * null.
   */
  private static final String kRegExSuperpages =
      "(?:<div\\s+id=\"vlistingdiv\\d+\"[^>]*?>\\s*)*<h3\\s+class=[^>]*?>\\s*" +
      "(?:<a\\s+href=[^>]*?>)*\\s*(.*?)\\s*(?:</a>|</h3>).*?" +
      "(?:<a[^>]*?class=\"(?:url|website)\"[^>]*?href=\"(?:[^\"]*?" +
      "(?:&amp;LOC=|&amp;dest=))*([^\"]*?)\".*?)?(?:</li>|</div><!\\-\\-end\\s*result\\-\\->)";
  private static Pattern mRegExSuperpages;
  
  /**
   * Group 1 is the total after "of". For example, "Results 1 - 30 of 1,234 results" yields
   * "1,234", which GetSearchResults then normalizes.
   */
  private static final String kNoResultsRegEx =
      "<div\\s+class=\"results\\-cnt\">\\s*\\D+\\s+\\d+\\s*\\-\\s*\\d+\\s+of\\s+(.*?)\\s+results";
  private static Pattern mNoResultsRegEx;
  
  //local name to LocalObject object
  private Hashtable mLocales;
  
  private static final String kSEURL = "http://yellowpages.superpages.com";
  private static final String kSEName = "Superpages";

 
 /**
  * Init the Superpage object.
  */
  public void Init() {
    //general search engines options initialize
    InitCountryLanguage( mProperties );
  }
  
  
  /**
   * The name may carry an encoded search option. When it cannot be split, the name is used as
   * given with option 0.
   */
  public URL GetQueryURL1( Query query, int reportID, String name) 
      throws MalformedURLException, UnsupportedEncodingException
  {
    SENameOption seNO = GetSearchEngineNameAndSearchOption( name );
    name = ( seNO == null ? name : seNO.mSEName );
    int option =  ( seNO == null ? 0 : seNO.mOption );
    return GetQueryURL( query, reportID, name, option );
  }

  public URL GetQueryURLForPageN1( Query query, int reportID, String name)
      throws MalformedURLException, UnsupportedEncodingException
  {
    SENameOption seNO = GetSearchEngineNameAndSearchOption( name );
    name = ( seNO == null ? name : seNO.mSEName );
    int option =  ( seNO == null ? 0 : seNO.mOption );
    return GetQueryURLForPageN( query, reportID, name, option);
  }

  public String GetNext1( String pageBuffer, String name ) throws Exception
  {
    return GetNext( pageBuffer, GetSearchEngineName( name ) );
  }

  public String ExtractResultsFromPage1( String pageBuffer, String name )
      throws Exception
  {
    return ExtractResultsFromPage( pageBuffer,GetSearchEngineName( name ) );
  }

  public void GetURLsFromPage1( String pageBuffer, ArrayList collectedURLs,
                                String name ) throws Exception
  {
    GetURLsFromPage( pageBuffer, collectedURLs, GetSearchEngineName( name ) );
  }

  public String GetDisplayName( String seName )
  {
    return AddLanguageCountryToDisplayName( GetDisplayName1( seName ),
                                            seName,
                                            GetLanguage( seName )[0],
                                            GetCountry( seName )[0] );
  }

  /**
   * seName must be a key added through AddSearchEngineLocale. Otherwise the lookup yields null and
   * GetName() throws.
   */
  public String GetDisplayName1( String seName )
  {
    LocalObject localObj = (LocalObject)mLocales.get( seName );
    return "Superpages " + localObj.GetName();
  }

  public String GetCategory( String name )
  {
    SearchEngineProperties prop = mProperties.get( name );
    return prop.getCategory();
  }

  public String[] GetLanguage( String name )
  {
    SearchEngineProperties prop = mProperties.get( name );
    return prop.getLanguage();
  }

  public String[] GetCountry( String name )
  {
    SearchEngineProperties prop = mProperties.get( name );
    return prop.getCountry();
  }

  public boolean GetSearchInCountry( String name )
  {
    SearchEngineProperties prop = mProperties.get( name );
    return prop.isSearchInCountry();
  }

  public boolean GetSearchInLanguage( String name )
  {
    SearchEngineProperties prop = mProperties.get( name );
    return prop.isSearchInLanguage();
  }

  
  /**
   * Built once and cached. Locales are registered as sub-engines first, so their properties exist
   * before the keys of mProperties are copied. Locales added after the first call do not appear in
   * the cached list.
   */
  public ArrayList GetSubSearchEngineList()
  {
    if ( mSubSearchEngineList == null )
    {
      if ( mLocales != null )
      {
        Set keys = mLocales.keySet();
        for (Iterator iter = keys.iterator(); iter.hasNext(); )
        {
          String key = (String)iter.next();
          AddSubSearchEngine( key,  kImagePath, "en", "us", false,  false, "gen" );
        }
      }
      mSubSearchEngineList = new ArrayList();
      Enumeration enumeration = mProperties.keys();
      while ( enumeration.hasMoreElements() )
        mSubSearchEngineList.add( enumeration.nextElement() );
    }
    return mSubSearchEngineList;
  }

  public int[] GetPageOptions( String name )
  {
    return new int[] {10};
  }
  
  /**
   * Returns the URL for a specified page and SEName.
   *
   * @param query
   *          the Query
   * @param page
   *          the page number
   * @param name
   *          the search engine name
   * @exception java.net.MalformedURLException
   * @exception java.io.UnsupportedEncodingException
   * @return the URL for a specified page and SEName.
   */
  public URL GetQueryURLForPageN(Query query, int page, String name )
      throws MalformedURLException, UnsupportedEncodingException
  {
    return GetQueryURLForPageN( query, page, name,
                                GetSECountryLanguageOption( this, name ) );
  }

  /**
   * Returns the URL for a specified page and SEName.
   *
   * @param query
   *          the Query
   * @param page
   *          the page number
   * @param name
   *          the search engine name
   * @param option
   *          the option
   * @exception java.net.MalformedURLException
   * @exception java.io.UnsupportedEncodingException
   * @return the URL for a specified page and SEName.
   */
  public URL GetQueryURLForPageN(Query query, int page, String name, int option )
      throws MalformedURLException, UnsupportedEncodingException
  {
    // The first-page URL is always rebuilt from the query. Pages 1 and below return it unchanged;
    // later pages append "&PI=", so page 3 gives "...&L=x&PI=3".
    URL url = GetQueryURL( query, 0, name, option);
    if ( url == null )
      return null;
    if ( page <= 1 )
      return url;
    String strURL = url.toString();
    strURL += "&PI=" + page;
    return new URL( strURL );
  }
  

  /**
   * Returns the page number aproximation for a specified position, used
   * in order to view the page that was searched.
   *
   * @param position
   *          the RankID position
   * @return the page number aproximation for specified position.
   */
  public int GetPageAproximationForPosition( int position )
  {
    // Assumes 30 results per page, so with the base helper position 45 maps into the second page.
    return GetPageAproximationForPosition( position, kDefaultResultsPerPage );
  }
  
  
  /**
   * Returns the URL for a specified page starting from page 0.
   *
   * @param query
   *          the Query
   * @param page
   *          the page number
   * @param name
   *          the search engine name
   * @exception java.net.MalformedURLException
   * @exception java.io.UnsupportedEncodingException
   * @return the URL for the specified page
   */
  public URL GetQueryURL( Query query, int page, String name)
      throws MalformedURLException, UnsupportedEncodingException
  {
    return GetQueryURL( query, page, name,
                        GetSECountryLanguageOption( this, name ) );
  }
  public String ExtractResultsFromPage( String pageBuffer, String name )
      throws Exception
  {
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher matcher = pattern.matcher( pageBuffer );
    String result = null;
    boolean gotResults = false;
    if ( matcher.find() )
    {
      result = matcher.group( 1 );
      gotResults = true;
      result = GetSearchResults( result );
    }
    if ( gotResults == true )
      return result;
    else
      return "0";
  }

  /**
   * Returns the URL for a specified report and search engine name.
   *
   * @param query the Query
   * @param page  the page number
   * @param name  the search engine name
   * @param option the language/country option. For default it is 0.
   * @return the first page URL
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public URL GetQueryURL( Query query, int page, String name, int option )
      throws MalformedURLException, UnsupportedEncodingException
  {
    // Encoded as ISO-8859-1 to match GetEncoding.
    String keyword = URLEncoder.encode( query.GetName(), "ISO-8859-1" );
    
    String queryString = kSEURL;
    // Any page other than 0 reuses mNextPageURL, which ExtractURLsFromPage stores from the
    // previous page. This call must therefore follow that parse; if no link was found, new
    // URL(null) throws MalformedURLException.
    if ( page == 0 )
    {
      queryString += "/listings.jsp?CS=L&MCBP=true&search=Find+It&SRC="+
                          "&C="+keyword+"&STYPE=S";
    
      // Without a matching locale, no "&L=" location parameter is sent.
      if ( mLocales != null )
      {
        LocalObject localObj = (LocalObject)mLocales.get( name );
        if ( localObj != null )
        {
          String localKeyword = URLEncoder.encode( localObj.GetName(),
                                                   "ISO-8859-1" );
          queryString += "&L=" + localKeyword;
        }
      }
    }
    else
      queryString = mNextPageURL;
    
    return new URL( queryString );
  }
  
  /**
   * URLs are collected before the next link is stored, so mNextPageURL always describes the page
   * just parsed.
   */
  public boolean ExtractURLsFromPage( String pageBuffer, ArrayList collectedURLs,
                                      String name) throws Exception
  {                                   
    GetURLsFromPage( pageBuffer, collectedURLs, name );
    mNextPageURL = GetNext( pageBuffer, name );
    return IsLastPage( collectedURLs.size(), mNextPageURL, name, true );
  }
  /**
   * Return this search engine's name
   * 
   * @return this search engine's name
   */
  public String GetName()
  {
    return kName;
  }
  
  /**
   * Return this search engine's image
   * 
   * @return this search engine's image
   */
  public ImageIcon GetImage( String SEName )
  {
    // A null name means the engine-level icon, which is loaded once into mImage.
    if ( SEName == null )
    {
      if ( mImage == null )
        mImage = GetImageIcon( kImagePath );
      return mImage;
    }

    // A non-null name must be registered in mProperties; its icon is loaded once and cached in
    // mImageObjects per name.
    String imagePath =  mProperties.get( SEName )
                                              .getImagePath();

    ImageIcon img = mImageObjects.get( SEName );
    if ( img == null )
    {
      img = GetImageIcon( imagePath );
      mImageObjects.put( SEName, img );
    }
    return img;
  }

  public String GetEncoding()
  {
    return "ISO-8859-1";
  }
  
  public String GetImageName( String name )
  {
    return mProperties.get( name )
                                        .getImagePath();
  }

  public String GetNext( String pageBuffer, String name )
      throws Exception
  {
    // Returns null when the page has no "Next" link; otherwise the href is trimmed.
    String nextPage = LastPage( pageBuffer, GetNextRegExPattern() );
    if ( nextPage != null )
      nextPage = nextPage.trim();
    return nextPage;
  }

  public void GetURLsFromPage( String pageBuffer, ArrayList collectedURLs ,
                               String name )
      throws Exception
  {
     Pattern ignoreSponsored = GetOmitSponsoredRegExPattern();
     Matcher matcher = ignoreSponsored.matcher( pageBuffer );
     // When the sponsored-block marker is present, only the text after it is parsed. Otherwise the
     // whole page is used.
     if ( matcher.find() )
       GetURLsLocale( collectedURLs, matcher.group( 1 ), 
                       GetRegExSuperpagesPattern(), "ISO-8859-1" );
     else
       GetURLsLocale( collectedURLs, pageBuffer, 
                          GetRegExSuperpagesPattern(), "ISO-8859-1" );
  }

  public boolean IsLastPage( int collectedURLs, String nextPageURL,
                             String name, boolean bDummy )
      throws Exception
  {
    return IsLastPage( collectedURLs, nextPageURL ) ||
           ( !bDummy );
  }
  
  /**
   * Compiled lazily into a shared static. Concurrent first calls may each compile, and every call
   * returns an equivalent Pattern.
   */
  private Pattern GetNextRegExPattern()
  {
    if ( mNextRegEx == null )
      mNextRegEx = Pattern.compile( kNextRegEx,
          Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    return mNextRegEx;
  }
  
  private Pattern GetOmitSponsoredRegExPattern()
  {
    if ( mOmitSponsoredRegEx == null )
      mOmitSponsoredRegEx = Pattern.compile( kOmitSponsoredRegEx, 
                                             Pattern.CASE_INSENSITIVE | 
                                             Pattern.DOTALL );
    return mOmitSponsoredRegEx;
  }

  private Pattern GetRegExSuperpagesPattern()
  {
    if ( mRegExSuperpages == null )
      mRegExSuperpages = Pattern.compile( kRegExSuperpages, 
                                   Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    return mRegExSuperpages;
  }
  
  private Pattern GetNoResultsRegExPattern()
  {
    if ( mNoResultsRegEx == null )
      mNoResultsRegEx = Pattern.compile( kNoResultsRegEx,
                                     Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    return mNoResultsRegEx;
  }

  public void AddSearchEngineLocale( String name, String imagePath, String language,
                                     String country, String category )
  {
    if ( mLocales == null )
      mLocales = new Hashtable();
    LocalObject newLocale = new LocalObject( name, imagePath, language, country,
                                             category );
    // The prefixed key is the form that GetQueryURL and GetDisplayName1 look up.
    mLocales.put( kSEName + "." + name, newLocale );
  }
}
