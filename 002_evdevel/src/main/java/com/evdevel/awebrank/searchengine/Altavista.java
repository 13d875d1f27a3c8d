/*
 * Adapts the AltaVista regional search sites to the shared SearchEngine framework. The constructor
 * registers each sub-engine with its image, language, country, two flags and category, and fills a
 * table of result-count patterns keyed by country. GetQueryURL builds the first-page query URL for
 * a sub-engine. ExtractURLsFromPage pulls the hit URLs from a result page and stores the next-page
 * link in mNextPageURL, which GetQueryURL then uses for any nonzero page number, so the two must
 * be called in that order. Regex patterns are compiled lazily into static fields shared by all
 * instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Serves every AltaVista sub-engine from one object, telling them apart by the sub-engine name
 * that each method receives.
 */
public class Altavista extends SearchEngine implements ISearchEngine, ISearchEngine2,
      ISearchEngineResults, ISearchEngine3, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4 {
   //---------------------------------------------------------------------------
   // Constants
   //---------------------------------------------------------------------------
   private static final int kDefaultResultsPerPage = 10;
   /**
    * GetDisplayName1 keeps only the text before the first space, so this yields "Altavista".
    */
   private static final String kName = "Altavista Engines";
   private static final String kImagePath = "com/evdevel/awebrank/searchengine/altavista.gif";
   /**
    * Gets the plain display name "Altavista" and the kgs=0&kls=0 flags in GetQueryURL.
    */
   private static final String kAltavistaAll = "Altavista.web";
   /**
    * Matched with startsWith, not equals, both in GetDisplayName1 and in GetQueryURL.
    */
   private static final String kAltavistaBelgiumFrench = "Altavista.be.fr";

   /**
    * Static and compiled on first use, so one compiled instance is shared across all Altavista
    * objects.
    */
   private static Pattern kRegExPattern;
   private static Pattern kNextRegExPattern;

   /**
    * The result-count patterns capture the hit count as group 1; the default expression is written
    * inline in GetNoResultsRegExPattern.
    */
   private static Pattern kNoResultsRegExPattern;    // default, for US, UK, ...
   /**
    * Skips two tokens after "AltaVista" instead of the default one, and needs only whitespace
    * after the count.
    */
   private static final String kNoResultsRegExIt = "#999999'\">AltaVista\\s+\\S+\\s+\\S+\\s+(.*?)\\s+";
   private static Pattern kNoResultsRegExItPattern;
   private static final String kNoResultsRegExFr = "#999999'\">AltaVista\\s+\\S+\\s+\\S+\\s+(.*?)\\s+\\D+";
   private static Pattern kNoResultsRegExFrPattern;  //for fr, es
   /**
    * Expects the text to start with "O AltaVista" and then skips one token before the count.
    */
   private static final String kNoResultsRegExPt = "#999999'\">O\\s+AltaVista\\s+\\S+\\s+(.*?)\\s+\\D+";
   private static Pattern kNoResultsRegExPtPattern;  //for br, pt
   /**
    * The greedy \D+ runs up to the first digit, so group 1 starts there and ends before the last
    * non-digit run ahead of "</A>".
    */
   private static final String kNoResultsRegExKR = "#999999'\">AltaVista\\D+(.*?)\\D+</A>";
   private static Pattern kNoResultsRegExKRPattern; //for korea

   /**
    * Maps a country code to the pattern that reads the total hit count; filled once by
    * InitHashRegEx.
    */
   private Hashtable mRegExResults;

   //---------------------------------------------------------------------------
   // Constructors
   //---------------------------------------------------------------------------
   public Altavista() {
      // Must run before any ExtractResultsFromPage call, because GetHashRegExResults reads the map
      // it fills.
      InitHashRegEx();
      // These four entries all use en/us and the default image. GetQueryURL tells them apart only
      // by the itag/kgs/kls/avkw parameters it appends.
      AddSubSearchEngine("Altavista",        "com/evdevel/awebrank/searchengine/altavista.gif", "en", "us", false, false, "gen");
      AddSubSearchEngine("Altavista.us.en",        "com/evdevel/awebrank/searchengine/altavista.gif", "en", "us", false, false, "gen");
      AddSubSearchEngine("Altavista.us",        "com/evdevel/awebrank/searchengine/altavista.gif", "en", "us", false, false, "gen");
      AddSubSearchEngine(kAltavistaAll,        "com/evdevel/awebrank/searchengine/altavista.gif", "en", "us", false, false, "gen");
      AddSubSearchEngine("Altavista.it",        "com/evdevel/awebrank/searchengine/it.gif", "it", "it", true, false, "gen");
      AddSubSearchEngine("Altavista.fr",        "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", true, false, "gen");
      AddSubSearchEngine("Altavista.de",        "com/evdevel/awebrank/searchengine/de.gif", "de", "de", true, false, "gen");
      AddSubSearchEngine("Altavista.br",        "com/evdevel/awebrank/searchengine/br.gif", "pt", "br", true, false, "gen");
      AddSubSearchEngine("Altavista.dk",        "com/evdevel/awebrank/searchengine/dk.gif", "da", "dk", true, false, "gen");
      AddSubSearchEngine("Altavista.ie",        "com/evdevel/awebrank/searchengine/ie.gif", "en", "ie", true, false, "gen");
      AddSubSearchEngine("Altavista.kr",        "com/evdevel/awebrank/searchengine/kr.gif", "ko", "kr", true, false, "gen");
      AddSubSearchEngine("Altavista.nz",        "com/evdevel/awebrank/searchengine/nz.gif", "en", "nz", true, false, "gen");
      AddSubSearchEngine("Altavista.nl",        "com/evdevel/awebrank/searchengine/nl.gif", "nl", "nl", true, false, "gen");
      AddSubSearchEngine("Altavista.au",        "com/evdevel/awebrank/searchengine/au.gif", "en", "au", true, false, "gen");
      AddSubSearchEngine("Altavista.at",        "com/evdevel/awebrank/searchengine/at.gif", "de", "at", true, false, "gen");
      AddSubSearchEngine("Altavista.fi",        "com/evdevel/awebrank/searchengine/fi.gif", "fi", "fi", true, false, "gen");
      AddSubSearchEngine("Altavista.in",        "com/evdevel/awebrank/searchengine/in.gif", "en", "in", true, false, "gen");
      AddSubSearchEngine("Altavista.pt",        "com/evdevel/awebrank/searchengine/pt.gif", "pt", "pt", true, false, "gen");
      AddSubSearchEngine("Altavista.es",        "com/evdevel/awebrank/searchengine/es.gif", "es", "es", true, false, "gen");
      AddSubSearchEngine("Altavista.se",        "com/evdevel/awebrank/searchengine/se.gif", "sv", "se", true, false, "gen");
      AddSubSearchEngine("Altavista.uk",        "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", true, false, "gen");
      AddSubSearchEngine("Altavista.ca",        "com/evdevel/awebrank/searchengine/ca.gif", "en", "ca", true, false, "gen");
      AddSubSearchEngine("Altavista.ch",        "com/evdevel/awebrank/searchengine/ch.gif", "de", "ch", true, false, "gen");
      AddSubSearchEngine("Altavista.be",        "com/evdevel/awebrank/searchengine/be.gif", "nl", "be", true, false, "gen");
      // Passes false as the first flag, like the US entries, unlike the other regional entries.
      AddSubSearchEngine("Altavista.mx",        "com/evdevel/awebrank/searchengine/mx.gif", "es", "mx", false, false, "gen");
      // Shares country "ca" with Altavista.ca. GetDisplayName1 adds the language name so the two
      // can be told apart, and GetQueryURL sends this one to its own host.
      AddSubSearchEngine("Altavista.ca.fr",     "com/evdevel/awebrank/searchengine/ca.gif", "fr", "ca", true, false, "gen");
      AddSubSearchEngine(kAltavistaBelgiumFrench,  "com/evdevel/awebrank/searchengine/be.gif", "fr", "be", true, false, "gen");
   }

   /**
    * Hands the image-path and property tables to InitCountryLanguage, so call it after
    * construction, once every sub-engine is registered.
    */
   public void Init() {
      InitCountryLanguage(mImagePaths, mProperties);
   }

   /**
    * An alias resolved by GetSearchEngineNameAndSearchOption supplies the real name and option. A
    * null result falls back to the given name with option 0, which means all countries and all
    * languages.
    */
   public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
      SENameOption lSENameOption = GetSearchEngineNameAndSearchOption(aCountry);
      return GetQueryURL(aQuery, aPageNumber,
            lSENameOption == null ? aCountry : lSENameOption.mSEName,
            lSENameOption == null ? 0 : lSENameOption.mOption,
            false);
   }

   /**
    * Same alias resolution as GetQueryURL1, but routed through the page-N builder that adds an stq
    * offset.
    */
   public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
      SENameOption lSENameOption = GetSearchEngineNameAndSearchOption(aCountry);
      return GetQueryURLForPageN(aQuery, aPageNumber,
            lSENameOption == null ? aCountry : lSENameOption.mSEName,
            lSENameOption == null ? 0 : lSENameOption.mOption
      );
   }

   /**
    * Alias names are mapped to registered sub-engine names before the shared parsers run.
    */
   public String GetNext1(String aPage, String aCountry) throws Exception {
      return GetNext(aPage, GetSearchEngineName(aCountry));
   }

   public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception {
      return ExtractResultsFromPage(aPage, GetSearchEngineName(aSEName));
   }

   public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception {
      GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
   }

   /**
    * Appends only the first language and first country of the sub-engine to the base name.
    */
   public String GetDisplayName(String aSearchEngine) {
      String lName = GetDisplayName1(aSearchEngine);
      // add (language country)
      lName = AddLanguageCountryToDisplayName(lName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
      return lName;
   }

   /**
    * A dotted name such as "Altavista.fr" becomes GetDisplayName("Altavista", "fr"). A bare name
    * such as "Altavista" is passed to GetDisplayNameLang with "en".
    */
   public String GetDisplayName1(String aSearchEngine) {
      if (aSearchEngine.equals(kAltavistaAll))
         return "Altavista";
      else if (aSearchEngine.startsWith(kAltavistaBelgiumFrench))
         return "Altavista Belgium French";
      else {
         String lName = null;
         // kName must contain a space, otherwise indexOf returns -1 and substring throws.
         if (kName.startsWith(" "))
            lName = kName.substring(1);
         else
            lName = kName.substring(0, kName.indexOf(" "));
         if (aSearchEngine.indexOf(".") != -1) {
            lName = GetDisplayName(lName, GetCountry(aSearchEngine)[0]);
            // Only "Altavista.us.en" gets a language tag on top of the country name.
            if (aSearchEngine.endsWith("us.en"))
               lName = GetDisplayNameLang(lName, "en");
         } else {
            lName = GetDisplayNameLang(aSearchEngine, "en");
         }
         String lCountry = GetCountry(aSearchEngine)[0];
         // For Canada the localized language name, read from key "language.en" or "language.fr",
         // is appended so the two Canadian entries read differently.
         if (lCountry.compareTo("ca") == 0) {
            ResourceBundle res = GetResourceBundle();
            lName += " " + res.getString("language." + GetLanguage(aSearchEngine)[0]);
         }
         return lName;
      }
   }

   /**
    * These property getters dereference the lookup result without a null check, so aSearchEngine
    * must be a registered sub-engine name.
    */
   public String GetCategory(String aSearchEngine) {
      SearchEngineProperties prop =
            mProperties.get(aSearchEngine);
      return prop.getCategory();
   }

   public String[] GetLanguage(String aSearchEngine) {
      SearchEngineProperties prop =
            mProperties.get(aSearchEngine);
      return prop.getLanguage();
   }

   public String[] GetCountry(String aSearchEngine) {
      SearchEngineProperties prop =
            mProperties.get(aSearchEngine);
      return prop.getCountry();
   }

   public boolean GetSearchInCountry(String aSearchEngine) {
      SearchEngineProperties prop =
            mProperties.get(aSearchEngine);
      return prop.isSearchInCountry();
   }

   public boolean GetSearchInLanguage(String aSearchEngine) {
      SearchEngineProperties prop =
            mProperties.get(aSearchEngine);
      return prop.isSearchInLanguage();
   }

   /**
    * Built once from the keys of mImagePaths and then cached, so sub-engines added after the first
    * call are not listed.
    */
   public ArrayList GetSubSearchEngineList() {
      if (mSubSearchEngineList == null) {
         mSubSearchEngineList = new ArrayList();
         Enumeration en = mImagePaths.keys();
         while (en.hasMoreElements()) {
            mSubSearchEngineList.add(en.nextElement());
         }
      }
      return mSubSearchEngineList;
   }

   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
      // Reads the user's country/language option for this sub-engine before building the URL.
      int lOption = GetSECountryLanguageOption(this, aCountry);
      return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, lOption);
   }

   public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException {
      // Always builds the page-0 URL with the default results-per-page flag, then pages by offset.
      // Page 3 adds "&stq=" + (3-1)*10, giving stq=20; page 1 or lower returns the base URL
      // unchanged.
      URL url = GetQueryURL(aQuery, 0, aCountry, aOption, true);
      if (url == null) return null;
      if (aPageNumber <= 1) return url;
      String s = url.toString();
      s += "&stq=" + (aPageNumber - 1) * kDefaultResultsPerPage;
      return new URL(s);
   }

   /**
    * Uses 10 results per page to estimate which page a position falls on.
    */
   public int GetPageAproximationForPosition(int aPosition) {
      return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
   }

   public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
      int lOption = GetSECountryLanguageOption(this, aCountry);
      return GetQueryURL(aQuery, aPageNumber, aCountry, lOption, false);
   }

   /**
    * Builds a fresh URL only when aPageNumber is 0. Any other value reuses mNextPageURL from the
    * last ExtractURLsFromPage call, so that call must have run on the previous page.
    */
   public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption, boolean aDefaultResultsPerPage) throws MalformedURLException, UnsupportedEncodingException {
      String lQuery = null;
      // UTF-8 form encoding turns spaces in the query into '+'.
      lQuery = URLEncoder.encode(aQuery.GetName(), "UTF-8");

      // These three sub-engines have their own hosts. All the others start from www and have the
      // host rewritten near the end of this method.
      String PageOption, lURL = "http://www.altavista.com";
      /* the link for the German version is different*/
      if (aCountry.equals("Altavista.de"))
         lURL = "http://de.altavista.com";
      if (aCountry.equals("Altavista.ca.fr"))
         lURL = "http://ca-fr.altavista.com";
      if (aCountry.equals("Altavista.be.fr"))
         lURL = "http://be-fr.altavista.com";

      if (aPageNumber == 0) {
         // The per-page count comes from the shared setting for this sub-engine and option, and is
         // sent as nbq.
         int resPerPage = SearchEngine.GetSEResultsPerPage(this, aCountry, aOption, aDefaultResultsPerPage);
         PageOption = "&nbq=" + resPerPage;
         lURL += "/web/results?q=" + lQuery;
         // The four US-style names each get a fixed kgs/kls pair that does not depend on aOption.
         if (aCountry.compareToIgnoreCase("altavista") == 0)
            lURL += "&itag=ody&kgs=0&kls=1&avkw=aapt";
         else if (aCountry.equals("Altavista.us"))
            lURL += "&itag=ody&kgs=1&kls=0&avkw=aapt";
         else if (aCountry.equals("Altavista.us.en"))
            lURL += "&itag=ody&kgs=1&kls=1&avkw=aapt";
         else if (aCountry.equals("Altavista.web"))
            lURL += "&itag=ody&kgs=0&kls=0&avkw=aapt";
         else if (aCountry.startsWith(Altavista.kAltavistaBelgiumFrench) ||
               aCountry.equals("Altavista.de") || aCountry.equals("Altavista.au")) {
            // For these three, option 2 turns on kgs=1; every other option sends kgs=0&kls=0.
            if (aOption == 2)
               lURL += "&itag=ody&kgs=1&kls=0";
            else
               lURL += "&itag=ody&kgs=0&kls=0";
         } else {
            // Every sub-engine in this branch gets avkw=aapt except Altavista.ca.fr.
            if (aCountry.compareToIgnoreCase("Altavista.ca.fr") != 0)
               lURL += "&avkw=aapt";
            // Option 0 sends kgs=0&kls=0 and any other option sends kgs=1&kls=1. Altavista.ca.fr
            // uses itag=ody, the rest use itag=wrx.
            if (aOption == 0) //all countries, all languages
               if (aCountry.equals("Altavista.ca.fr"))
                  lURL += "&itag=ody&kgs=0&kls=0";
               else
                  lURL += "&itag=wrx&kgs=0&kls=0";
            else //option (case of search in country, search in language)
               if (aCountry.equals("Altavista.ca.fr")) lURL += "&itag=ody&kgs=1&kls=1";
            else lURL += "&itag=wrx&kgs=1&kls=1";
         }
         lURL += PageOption;
      } else //not first page (nextPage != null)
      {
         lURL = mNextPageURL;
      }
      if (aCountry.compareToIgnoreCase("altavista") != 0)
         lURL = lURL.replaceFirst("www", GetCountry(aCountry)[0]);
      return new URL(lURL);
   }

   /**
    * Reads group 1 of the first match of the country's count pattern and passes it through
    * GetSearchResults. A page with no match reports "0".
    */
   public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
      Pattern lRegExPattern = GetHashRegExResults(aSEName);
      Matcher lMatcher = lRegExPattern.matcher(aPage);
      String lResults = null;
      boolean lMatches = false;
      if (lMatcher.find()) {
         lResults = lMatcher.group(1);
         lMatches = true;
         lResults = GetSearchResults(lResults);
      }
      if (lMatches) return lResults;
      return "0";
   }

   /**
    * Collects the hit URLs first, then stores the next-page link that the next GetQueryURL call
    * with a nonzero page will use, and finally asks IsLastPage using the hit count and that link.
    */
   public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
      GetURLsFromPage(aPage, aResult, aSEName);
      mNextPageURL = GetNext(aPage, aSEName);
      return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
   }

   public String GetName() {
      return kName;
   }

   public ImageIcon GetImage(String aCountry) {
      // A null country returns the generic AltaVista logo, loaded once and cached in mImage.
      if (aCountry == null) {
         if (mImage == null) {
            mImage = GetImageIcon(kImagePath);
         }
         return mImage;
      }
      // Per-sub-engine icons are loaded on first request and cached in mImageObjects under the
      // sub-engine name.
      String lImagePath = mImagePaths.get(aCountry);
      ImageIcon lImage = mImageObjects.get(aCountry);
      if (lImage == null) {
         lImage = GetImageIcon(lImagePath);
         mImageObjects.put(aCountry, lImage);
      }
      return lImage;
   }

   public String GetEncoding() {
      return "UTF-8";
   }

   /**
    * A name without a dot uses "us". A country missing from the table, such as "ie" or "dk", also
    * falls back to the "us" pattern.
    */
   public Pattern GetHashRegExResults(String aSearchEngineName) {
      String lCountry = null;
      if (aSearchEngineName.indexOf(".") != -1)
         lCountry = GetCountry(aSearchEngineName)[0];
      else
         lCountry = "us";
      Pattern pattern = (Pattern) mRegExResults.get(lCountry);
      if (pattern == null) return (Pattern) mRegExResults.get("us");
      return pattern;
   }

   public String GetImageName(String aSearchEngine) {
      return mImagePaths.get(aSearchEngine);
   }

   //------------- private methods --------------------------------------------
   //--------------------------------------------------------------------------
   private void InitHashRegEx() {
      mRegExResults = new Hashtable();
      mRegExResults.put("us", GetNoResultsRegExPattern());
      mRegExResults.put("uk", GetNoResultsRegExPattern());
      mRegExResults.put("it", GetNoResultsRegExItPattern());
      mRegExResults.put("fr", GetNoResultsRegExFrPattern());
      mRegExResults.put("de", GetNoResultsRegExPattern());
      mRegExResults.put("br", GetNoResultsRegExPtPattern());
      mRegExResults.put("nz", GetNoResultsRegExPattern());
      mRegExResults.put("nl", GetNoResultsRegExPattern());
      mRegExResults.put("au", GetNoResultsRegExPattern());
      mRegExResults.put("at", GetNoResultsRegExPattern());
      mRegExResults.put("fi", GetNoResultsRegExPattern());
      mRegExResults.put("in", GetNoResultsRegExPattern());
      mRegExResults.put("pt", GetNoResultsRegExPtPattern());
      mRegExResults.put("es", GetNoResultsRegExFrPattern());
      mRegExResults.put("se", GetNoResultsRegExPattern());
      mRegExResults.put("ca", GetNoResultsRegExPattern());
      mRegExResults.put("ch", GetNoResultsRegExPattern());
      mRegExResults.put("be", GetNoResultsRegExPattern());
      mRegExResults.put("mx", GetNoResultsRegExPattern());
      mRegExResults.put("kr", GetNoResultsRegExKRPattern());
   }

   /**
    * Every sub-engine offers the same results-per-page choices, so aSearchEngine is ignored.
    */
   public int[] GetPageOptions(String aSearchEngine) {
      return mPageOptions;
   }


   /**
    * LastPage applies the next-link pattern to aPage. With none found the result is an empty
    * string, not null.
    */
   public String GetNext(String aPage, String aSearchEngineName) throws Exception {
      // get the last page
      String lNext = LastPage(aPage, GetNextRegExPattern());
      if (lNext != null && lNext.length() != 0) {
         // Decoding turns both '+' and %20 into spaces, and the next line makes them '+' again, so
         // "q%3Dfoo+bar" becomes "q=foo+bar".
         lNext = URLDecoder.decode(lNext, "UTF-8");
         // replace ' ' with '+'
         lNext = lNext.replaceAll(" ", "+");
         return lNext;
      }
      return "";
   }

   public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
      // Hits are read with ISO-8859-1 and then cleaned of the multiply encoded characters.
      GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
      ReplaceEntities(aResult);
   }

   /**
    * Decides only from the hit count and the next-page link; the sub-engine name and aNewResults
    * do not affect the result.
    */
   public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
      return IsLastPage(aResultSize, aNextPageURL);
   }

   public String GetSubmissionURL(String aSubSearchEngineName) {
      return null;
   }

   /**
    * All AltaVista sub-engines are grouped under the parent "Yahoo".
    */
   public String GetGroupParent(String aSubSearchEngineName) {
      return "Yahoo";
   }

   public String GetDescriptionURL(String aSearchEngineName) {
      return "altavista.html";
   }

   public String GetImageURL(String aSearchEngineName) {
      return "altavista.gif";
   }

   // private methods
   private Pattern GetRegExPattern() {
      if (kRegExPattern == null) {
         kRegExPattern =
               Pattern.compile("<a\\s+class='res'\\s+href='" +
                     "(?:http://\\S+[.](?:rds[.]yahoo)[.]\\S+?(?:/[*][*]))*" +
                     "(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|smartadserver|searchtrack|mediaplex|decideinteractive|eqtracking)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526RURL%253D|%252526mpro%25253d|123456%25253f|%252526r%25253D))*" +
                     "(?:\\S+/[*])*(.*?)" +
                     "(?:'>|%26y=|b\\d+)"
                     , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      }
      return kRegExPattern;
   }

   private Pattern GetNextRegExPattern() {
      // Compiled on first use; only GetNext uses it.
      if (kNextRegExPattern == null) {
         // The greedy ".*" after "<html" makes this match the last "**" link before the "&gt;&gt;"
         // marker; group 1 is the text after "**".
         kNextRegExPattern = Pattern.compile("<html.*<a\\s+href\\s*=\\s*\"\\S+[*][*](.*?)\".*&gt;&gt;</a></b>",
               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      }
      return kNextRegExPattern;

   }

   private Pattern GetNoResultsRegExPattern() {
      if (kNoResultsRegExPattern == null) {
         // A made-up line such as "#999999'\">AltaVista found 1,234 results" yields group 1
         // "1,234". CASE_INSENSITIVE lets it match any capitalization of "AltaVista".
         kNoResultsRegExPattern = Pattern.compile("#999999'\">AltaVista\\s+\\S+\\s+(.*?)\\s+\\D+",
               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      }
      return kNoResultsRegExPattern;
   }

   private Pattern GetNoResultsRegExItPattern() {
      if (kNoResultsRegExItPattern == null) {
         kNoResultsRegExItPattern = Pattern.compile(kNoResultsRegExIt,
               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      }
      return kNoResultsRegExItPattern;
   }

   private Pattern GetNoResultsRegExFrPattern() {
      if (kNoResultsRegExFrPattern == null) {
         kNoResultsRegExFrPattern = Pattern.compile(kNoResultsRegExFr,
               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      }
      return kNoResultsRegExFrPattern;
   }

   private Pattern GetNoResultsRegExPtPattern() {
      if (kNoResultsRegExPtPattern == null) {
         kNoResultsRegExPtPattern = Pattern.compile(kNoResultsRegExPt,
               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      }
      return kNoResultsRegExPtPattern;
   }

   private Pattern GetNoResultsRegExKRPattern() {
      if (kNoResultsRegExKRPattern == null) {
         kNoResultsRegExKRPattern = Pattern.compile(kNoResultsRegExKR,
               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      }
      return kNoResultsRegExKRPattern;
   }

   /**
    * The results-per-page choices that GetPageOptions returns.
    */
   private static int[] mPageOptions = {10, 20, 30, 40, 50};

   /**
    * Applies three decodings to the encoded forms, so "%25252e" becomes "." just as "%252e" and
    * "%2e" would. The replacement is case-sensitive, so uppercase hex forms stay unchanged.
    */
   private void ReplaceEntities(ArrayList aResult) {
      ArrayList lReplaced = new ArrayList();
      Iterator iter = aResult.iterator();
      while (iter.hasNext()) {
         String s = (String) iter.next();
         // for some hits, replace entities
         s = s.replaceAll("%25252e", ".");
         s = s.replaceAll("%25253a", ":");
         s = s.replaceAll("%25252f", "/");
         lReplaced.add(s);
      }
      // replace the contents of aResult
      while (aResult.size() > 0) {
         // Empties and refills the caller's own list, so the caller sees the cleaned URLs in their
         // original order.
         aResult.remove(0);
      }
      aResult.addAll(lReplaced);
   }
}
