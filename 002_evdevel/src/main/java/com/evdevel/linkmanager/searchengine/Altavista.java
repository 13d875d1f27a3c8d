/*
 * Builds Altavista search URLs (link: searches, searches with a chosen match type and country or
 * language, and site: searches) and scrapes result links, the result count and the next-page link
 * from Altavista HTML. Parameterized searches go through GetQueryParameters, which lazily builds
 * the parameter map, and GetQuery, which reads an SEParameter under ZERO and an optional
 * SELangCountryParam under LANG_SEARCH. Result, next-page and count patterns are compiled once in
 * static initializers. The image tables are static but are replaced by every constructor call,
 * while the sub-engine list, built from them on first request, stays fixed.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Altavista extends SearchEngine implements ISearchEngine,
                            ISearchKeyword, ISearchInLangCountry, ISearchTargets
{

  /**
   * Captures the value of the first aqa, aqp, aqo or aqn parameter, up to the next "&".
   */
  private static final String kRegExKWEncoded="\\S+?(?:&aqa=|&aqp=|&aqo=|&aqn=)(.*?)&\\S+";

  private static Pattern mRegExKWEncoded;

  private static final String kImagePath = "com/evdevel/linkmanager/searchengine/altavista.gif";

  private static final Pattern kNextRegExPattern;
  static
  {
    // Captures what follows "**" in the href of the last link before the closing "&gt;&gt;"
    // anchor, since the leading .* is greedy.
    kNextRegExPattern = Pattern.compile("<html.*<a\\s+href\\s*=\\s*\"\\S+[*][*](.*?)\".*&gt;&gt;</a></b>",Pattern.CASE_INSENSITIVE
                                            |Pattern.DOTALL);
  }

  private static final Pattern kRegExPattern;
  static
  {
    kRegExPattern = Pattern.compile("<a\\s+class='res'\\s+href='(?:http://\\S+[.](?:rds[.]yahoo)[.]\\S+?(?:/[*][*]))*(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|smartadserver|searchtrack|mediaplex|decideinteractive|eqtracking)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526RURL%253D|%252526mpro%25253d|123456%25253f|%252526r%25253D))*(?:\\S+/[*])*(.*?)(?:'>|%26y=|b\\d+)",Pattern.CASE_INSENSITIVE |
                                          Pattern.DOTALL);
  }
  /**
   * Captures the token after "AltaVista" and one more word, up to the whitespace before the next
   * non-digit text.
   */
  private static final Pattern mNoResultsPattern = Pattern.compile("#999999'\">AltaVista\\s+\\S+\\s+(.*?)\\s+\\D+",
                                                                                                      Pattern.CASE_INSENSITIVE|
                                                                                                      Pattern.DOTALL);
  private static ImageIcon mImage;

  private static ArrayList mSubSearchEngineList;

  private static Hashtable mImagePaths;

  private static Hashtable mImageObjects;

  private HashMap mSEParameters;

  private ArrayList mCountries;

  private ArrayList mLanguages;

  private HashMap mLangsToCountries;

  /**
   * Each construction replaces the static image tables, discarding icons cached by earlier
   * instances; only the "Altavista" key is registered.
   */
  public Altavista()
  {
    super();
    mImagePaths = new Hashtable();
    mImageObjects=new Hashtable();

    mImagePaths.put("Altavista",kImagePath);
  }

  private Pattern GetRegExPatternKWEncoded()
  {
    if(mRegExKWEncoded==null)
    {
      mRegExKWEncoded=Pattern.compile(kRegExKWEncoded,Pattern.CASE_INSENSITIVE |
                                      Pattern.DOTALL);
    }
    return mRegExKWEncoded;
  }


  /**
   * Returns "" rather than null when no next link exists. Otherwise the decoded URL is returned
   * directly unless it carries a keyword that ContainsASCIICharacters rejects; in that case every
   * non-blank aq* value is swapped for the UTF-8 encoded keyword.
   */
  public String GetNext(String aPage,
                        String aSearchEngineName) throws Exception
  {
    String lNext;
    String lFinalUrl;
    String lAltaKWUrl=null;
    Pattern lPattern;
    Matcher lMatcher;
    String lEncodedKW;
    int lEnd;
    lNext=LastPage(aPage,kNextRegExPattern);
    if(lNext==null||lNext.length()==0)
    {
      return "";
    }

    lFinalUrl=URLDecoder.decode(lNext,"UTF-8");
    lPattern=GetRegExPatternKWEncoded();
    lMatcher=lPattern.matcher(lFinalUrl);
    lEncodedKW=null;
    if(lMatcher.find())
    {
      //get the encoded keyword
      lEncodedKW=lMatcher.group(1);
    }
    // With no keyword found, whitespace runs in the decoded URL become "%20".
    if(lEncodedKW==null||ContainsASCIICharacters(lEncodedKW))
    {
      lNext=lFinalUrl.replaceAll("\\s+", "%20");
      return lNext;
    }
    // Example: keyword "café" becomes "caf%C3%A9".
    lEncodedKW=URLEncoder.encode(lEncodedKW,"UTF-8");
    lAltaKWUrl=lFinalUrl;
    lPattern=Pattern.compile("(?:aqa=|aqp=|aqo=|aqn=)(.*?)&", Pattern.CASE_INSENSITIVE |
                                      Pattern.DOTALL);
    lMatcher=lPattern.matcher(lFinalUrl);
    // Each non-blank value is replaced at its first occurrence in the URL, so "&aqa=café&kgs=0"
    // becomes "&aqa=caf%C3%A9&kgs=0".
    while(lMatcher.find())
    {
      //replace the keyword from Altavista URL with the encoded keyword from the Yahoo tracked URL
      lNext=lMatcher.group(1);
      //if keyword is empty
      if(lNext.trim().length()==0)continue;
      //the position where encoded keyword from the Yahoo tracked URL
      lEnd=lAltaKWUrl.indexOf(lNext);
      lAltaKWUrl=lAltaKWUrl.substring(0,lEnd)+lEncodedKW+lAltaKWUrl.substring(lEnd+lNext.length());
    }
    return lAltaKWUrl;
  }

  public void GetURLsFromPage(String aPage,
                              ArrayList aResults, HashSet aResultSet,
                              String aSEName) throws
     Exception
  {
    // Result pages are read with ISO-8859-1, while queries are encoded as UTF-8.
    GetURLs(aResults,aResultSet,aPage,kRegExPattern,"ISO-8859-1");
  }

  public boolean IsLastPage(int aResultSize,
                            String aNextPageURL,
                            String aSEName,
                            boolean aNewResults) throws Exception
  {

    return IsLastPage(aResultSize,aNextPageURL);
  }

  public URL GetQueryURL(String aQuery,
                         int aPageNumber,
                         String aCountry) throws MalformedURLException, UnsupportedEncodingException
  {
    String lQuery=URLEncoder.encode(aQuery,"UTF-8");
    String lUrl=new String();
    lUrl="http://www.altavista.com";
    // Later pages get only the host.
    if(aPageNumber==0){ //only the first page gets the search path
      lUrl+="/web/results?"+"q=link:"+lQuery;
      lUrl += "&itag=wrx&kgs=0&kls=1&avkw=aapt";
     }
    return new URL(lUrl);
  }

  public String GetName()
  {
    return "Altavista";
  }

  public ImageIcon GetImage(String aCountry)
  {
      // With no country the shared default icon is used; otherwise icons are cached per country in
      // mImageObjects.
      if(aCountry==null){
          if(mImage==null)
              mImage=GetImageIcon(kImagePath);
          return mImage;
      }

      String imagePath=(String) mImagePaths.get(aCountry);
    ImageIcon image=(ImageIcon) mImageObjects.get(aCountry);

    if(image==null){
        image=GetImageIcon(imagePath);
        mImageObjects.put(aCountry,image);
    }

    return image;
  }

  public String GetEncoding()
  {
    return "UTF-8";
  }

  public int ExtractResultsFromPage(String aPage,
                                    String aSEName) throws Exception
  {
    Matcher lMatcher = null;
    Pattern lPattern;
    String lResults = new String("");
    boolean lFound = false;
    lPattern = mNoResultsPattern;
    lMatcher = lPattern.matcher(aPage);
    if (lMatcher.find())
    {
      lResults = lMatcher.group(1);
      lFound = true;
    }
    lResults = GetSearchResults(lResults);

    if (lFound)
    {
      return Integer.parseInt(lResults, 10);
    }
    else
    {
      return 0;
    }
  }

  public ArrayList GetSubSearchEngineList()
  {
    // Built once from the image-path keys; because it is static, later constructors do not change
    // it.
    if (mSubSearchEngineList == null)
    {
      // init search engine list
      mSubSearchEngineList = new ArrayList();
      Enumeration imageNames=mImagePaths.keys();
      while(imageNames.hasMoreElements())
        mSubSearchEngineList.add(imageNames.nextElement());
    }
    return mSubSearchEngineList;
  }

  public String GetDisplayName(String aSearchEngine)
  {
      return "Altavista";
  }

  public boolean IsUpdateAvailable(){
    return true;
  }


  public URL GetQueryURL(String aQuery,
                         int aPageNumber,
                         String aCountry,
                         Object aParameters)
  {
      return null;
  }

  public URL GetQuery(String aQuery,
                      String aSE,
                      HashMap aParameters,
                      int aPage) throws MalformedURLException
  {
      // aParameters must hold an SEParameter under ZERO, or reading its index on page 0 throws
      // NullPointerException; the language/country entry may be absent.
      SEParameter type=(SEParameter)aParameters.get(ZERO);
      SELangCountryParam langCountry=(SELangCountryParam)aParameters.get(LANG_SEARCH);

      String lUrl=new String();
      lUrl="http://www.altavista.com/web/results?itag=ody";

      if(aPage==0){ //only the first page gets the query and region settings

	  lUrl += GetQueryUsing(type.GetSelectedIndex(),aQuery);

          if(langCountry!=null){
              if(langCountry.GetSearchInCountry()){
                  String country=langCountry.GetSearchCountry();

                  lUrl=lUrl.replaceFirst("www",country);
                  lUrl+="&kgs=1&kls=0";
              }
              else if(langCountry.GetSearchInLanguage()){

                  String lang=langCountry.GetSearchLanguage();
                  // Languages without a mapping use their own code as host, e.g. "fr" gives
                  // "fr.altavista.com", while "sv" maps to "se".
                  String country=GetCountryForLang(lang);
                  if(country==null)country=lang;

                  lUrl=lUrl.replaceFirst("www",country);
                  lUrl+="&kgs=0&kls=1";
              }
          }
      }

      // These fixed settings are appended on every page, including pages after the first.
      lUrl+="&dt=tmperiod&d2=0&filetype=&rc=dmn&swd=&nbq=10&pg=aq&aqmode=s";

      return new URL(lUrl.toString());
   }

    /**
     * Always emits all four parameters and puts the query only in the one matching type, which
     * follows the value indexes in GetValueDescription: type 1 with "a b" gives
     * "&aqa=&aqp=a+b&aqo=&aqn=". A type outside 0 to 3 leaves all four empty.
     */
    private String GetQueryUsing(int type, String aQuery)
    {
      Object dummy1=null;
      String lQuery=null;
      try {
       lQuery = URLEncoder.encode(aQuery, "UTF-8");
      }
      catch (UnsupportedEncodingException ex1) {
       lQuery=aQuery;
      }

      StringBuffer lBuffer = new StringBuffer();
      lBuffer.append("&aqa=");
       if(type==0){
        lBuffer.append(lQuery);
      }

      lBuffer.append("&aqp=");
      if(type==1){
        lBuffer.append(lQuery);
      }

      lBuffer.append("&aqo=");
      if(type==2){
        lBuffer.append(lQuery);
       }

      lBuffer.append("&aqn=");
      if(type==3){
        lBuffer.append(lQuery);
      }

      return lBuffer.toString();
    }

    //the idea is to have the SEsrchParameters created when needed, not at the actual run time.
    //this method is lazy loaded - the search engines parameters are created when the moethod is called
    public HashMap GetQueryParameters(String searchEngineName)
    {
     if(mSEParameters==null)
     {
         BuildSEParameters();
     }

     return mSEParameters;
    }

    /**
     * Only parameter 0, the match type, has a description.
     */
    public String GetParameterDescription(String searchEngineName, int parameterIndex)
    {
        switch(parameterIndex)
        {
            case 0:
                return Message.Arg(GetResourceBundle(), "search.using");
            default:
                return null;
        }
    }

    public String GetValueDescription(String searchEngineName, int parameterIndex, int valueIndex)
    {
        switch(parameterIndex){
            case 0:
                // Value indexes match the aq* slots used in GetQueryUsing: 0 aqa, 1 aqp, 2 aqo, 3
                // aqn.
                switch(valueIndex){
                    case 0:
                        return Message.Arg(GetResourceBundle(), "all.words");
                    case 1:
                        return Message.Arg(GetResourceBundle(), "exact.phrase");
                    case 2:
                        return Message.Arg(GetResourceBundle(), "any.word");
                    case 3:
                        return Message.Arg(GetResourceBundle(), "none.of.words");
                }
                break;
        }

        return null;
    }

    public int GetMaxParameterIndex()
    {
        return 1;
    }
    public int [] GetParameterType(int parameterIndex)
    {
        // Only parameter 0 has a type, given as the pair {0, 1}.
        if(parameterIndex==0){
            int type[]=new int[2];
            type[0]=0;
            type[1]=1;
            return type;
        }

        return null;
    }

    public void BuildSEParameters()
    {
        // Maps parameter ZERO to its four value choices, ZERO through THREE.
        mSEParameters=new HashMap();
        ArrayList list;

        list=new ArrayList();

            list.add(ZERO);
            list.add(ONE);
            list.add(TWO);
            list.add(THREE);

        mSEParameters.put(ZERO,list);
    }

    public ArrayList GetCountries()
    {
        // Built lazily per instance; the list holds twenty codes.
        if(mCountries!=null)return mCountries;

        mCountries=new ArrayList();

        mCountries.add("au");
        mCountries.add("be");
        mCountries.add("br");
        mCountries.add("ca");
        mCountries.add("dk");
        mCountries.add("fi");
        mCountries.add("fr");
        mCountries.add("de");
        mCountries.add("in");
        mCountries.add("ie");
        mCountries.add("it");
        mCountries.add("kr");
        mCountries.add("nl");
        mCountries.add("nz");
        mCountries.add("at");
        mCountries.add("pt");
        mCountries.add("es");
        mCountries.add("se");
        mCountries.add("ch");
        mCountries.add("uk");

        return mCountries;
    }

    public ArrayList GetLanguages()
    {
        if(mLanguages!=null)return mLanguages;

        mLanguages=new ArrayList();

        mLanguages.add("fr");
        mLanguages.add("nl");
        mLanguages.add("es");
        mLanguages.add("en");
        mLanguages.add("de");
        mLanguages.add("pt");
        mLanguages.add("ko");
        mLanguages.add("sv");
        mLanguages.add("it");
        mLanguages.add("da");
        mLanguages.add("fi");

        return mLanguages;
    }

    /**
     * Only da, sv, ko and en are mapped, so other languages return null.
     */
    public String GetCountryForLang(String aLang)
    {

        if(mLangsToCountries==null)
        {
            BuildLangToCountries();
        }

        return (String)mLangsToCountries.get(aLang);
    }

    private void BuildLangToCountries()
    {
        mLangsToCountries=new HashMap();

        mLangsToCountries.put("da","dk");
        mLangsToCountries.put("sv","se");
        mLangsToCountries.put("ko","kr");
        mLangsToCountries.put("en","uk");
    }

    public String GetDisplayCountryString(String country)
    {
        return GetDisplayCountryStringSE(country);
    }

    public String GetDisplayLanguageString(String language)
    {
        return GetDisplayLanguageStringSE(language);
    }

    public URL GetSearchTargetQuery(String aSearchTarget) throws MalformedURLException
    {
      // Uses the site: operator with the colon encoded as %3A; aSearchTarget is appended without
      // encoding.
      return new URL("http://www.altavista.com/web/results?q=site%3A"+aSearchTarget);
    }

}
