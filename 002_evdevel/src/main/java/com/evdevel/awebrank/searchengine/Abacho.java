/*
 * Builds query URLs for a set of country-specific sub-engines of one search site, then reads the
 * returned HTML with regular expressions to get result links, the next-page link and the total
 * result count. The constructor fills the count-pattern table and registers each sub-engine, and
 * lookups such as GetCountry and GetLanguage read the per-name properties kept by the base class.
 * ExtractURLsFromPage stores the next-page link in mNextPageURL, and GetQueryURL with a nonzero
 * page number returns that stored link. So a page must be parsed before the URL of the page after
 * it is requested. All patterns are compiled on first use into static fields shared by every
 * instance.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Abacho extends SearchEngine implements
        ISearchEngine, ISearchEngine2, ISearchEngineResults,
        ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4
{
    /**
     * Page size used both for the StartCounter offset in GetQueryURLForPageN and for the page
     * estimate in GetPageAproximationForPosition.
     */
    private final static int kDefaultResultsPerPage = 10;
    /**
     * Maps a country code, as returned by GetCountry, to the pattern whose group 1 holds the total
     * result count for that sub-engine.
     */
    private Hashtable mRegExResults;

    private static final String kName = "Abacho Engines";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/abacho.gif";

    /**
     * Group 1 is everything from the closing marker comment up to the end of the document, so
     * result links before the marker are not scanned.
     */
    private static final String kExcludeSponsoredRegEx =
      "<!\\-\\-\\s+BIldsuchergebnisse\\s+Ende\\s+\\-\\->(.*?)</html>";

    /**
     * Holds the compiled kExcludeSponsoredRegEx, despite its name; it is created and returned by
     * GetExcludeSponsoredResultPattern.
     */
    private static Pattern mNextResult;

    private static final String kExcludeSponsoredRegExIT =
      "total\\s+found</span></td>(.*?)</html>";
   private static Pattern mExcludeSponsoredRegExIT;
   
    /**
     * Group 1 is the href of a result anchor whose class is either title or headlinelinkblue; used
     * for the de and it pages.
     */
    private static final String kRegEx =
      "</td><td\\s+valign=\"top\">\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+class=\"(?:title|headlinelinkblue)\">";
    private static Pattern mRegExPattern;

    /**
     * Requires a numbered "N.</a>" cell before the link cell, so only numbered result rows match;
     * used for the at and ch pages.
     */
    private static final String kRegExAt =
      "\\d+\\.</a>\\s+</td><td\\s+valign=\"top\">\\s+<a\\s+href=\"(.*?)\"";
    private static Pattern mRegExAtPattern;

    /**
     * The optional repeated group consumes a leading redirect address ending in a url=, u= or
     * encoded loc parameter, so group 1 holds only the target that follows it; trailing pr= or
     * searchguid= parameters are left out of the capture.
     */
    private static final String kRegExFr =
      "<br\\s+/>\\s+<a href=\"(?:http://\\S+[.](?:FR.espotting|miva|mediaplex)[.]\\S+?(?:[?]url=|[?]u=|%26loc%3d))*([^\"]*?)(?:\"|&pr=\\S+\"|&searchguid=\\S+\")\\s+target=\"_blank\">";
    private static Pattern mRegExFrPattern;

    /**
     * Because the leading .* is greedy and DOTALL lets it cross lines, a page with several
     * next-page images matches on the last one.
     */
    private static final String kNextRegEx =
            "<html.*<a\\s+href=\"(.*?)\"><img\\s+src=\"http://imageserver.abacho.com/relaunch082005/layouts/blaettern_ergebnisseite/b_erg_next";
    private static Pattern mNextRegExPattern;

    private static final String kNoResultsRegExFR =
      "Pages\\s+index.es\\s+(.*?)\\s+sites";
    private static Pattern mNoResultsRegExFRPattern;

    /**
     * Captures the word after the German count phrase, which GetSearchResults then turns into the
     * count string.
     */
    private static final String kNoResultsRegEx =
            "Es\\s+wurden\\s+(.*?)\\s+";
    private static Pattern mNoResultsRegExPattern;

    private static final String kNoResultsRegExTR =
            "Abacho\\s+arama\\s+sonu.lari[:]</b>\\s+(.*?)\\s+ilgili\\s+sayfa";
    private static Pattern mNoResultsRegExPatternTR;

    private static final String kNoResultsRegExUK =
            "search\\s+results\\s+&mdash;\\s+(.*?)\\s+total\\s+found";
    private static Pattern mNoResultsRegExPatternUK;

    private static final String kNoResultsRegExIT =
            "Motore\\s+di\\s+ricerca\\s+Abacho\\s+&mdash;\\s+(.*?)\\s+total\\s+found";
    private static Pattern mNoResultsRegExPatternIT;

    private static final String kNoResultsRegExES =
            "Los\\s+resultados\\s+de\\s+la\\s+b.squeda\\s+de\\s+Abacho\\s+&mdash;\\s+(.*?)\\s+total\\s+found";
    private static Pattern mNoResultsRegExPatternES;

    private static final String kNoResultsRegExSE =
            "Abacho\\s+s.kresultat:\\s+<b>(.*?)\\s+sidor\\s+hittades";
    private static Pattern mNoResultsRegExPatternSE;
    
    /**
     * Same text as kNoResultsRegEx but compiled into its own Pattern; the table uses it for both
     * at and ch.
     */
    private static final String kNoResultsRegExAT =
    	"Es\\s+wurden\\s+(.*?)\\s+";	
    private static Pattern mNoResultsRegExPatternAT;
    

    public Abacho()
    {
        // The count-pattern table must exist before any lookup through GetHashRegExResults, so it
        // is built first.
        InitHashRegEx();
        AddSubSearchEngine("Abacho.de", kImagePath, "de", "de", true, true, "gen");
        AddSubSearchEngine("Abacho.fr", "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", true, true, "gen");
        AddSubSearchEngine("Abacho.tr", "com/evdevel/awebrank/searchengine/tr.gif", "tr", "tr", false, false, "gen" );
        AddSubSearchEngine("Abacho.uk", "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", false, false, "gen" );
        AddSubSearchEngine("Abacho.it", "com/evdevel/awebrank/searchengine/it.gif", "it", "it", false, false, "gen" );
        AddSubSearchEngine("Abacho.es", "com/evdevel/awebrank/searchengine/es.gif", "es", "es", false, false, "gen" );
        AddSubSearchEngine("Abacho.se", "com/evdevel/awebrank/searchengine/se.gif", "se", "se", false, false, "gen" );
        AddSubSearchEngine("Abacho.at", "com/evdevel/awebrank/searchengine/at.gif", "de", "at", false, true, "gen" );
        AddSubSearchEngine("Abacho.ch", "com/evdevel/awebrank/searchengine/ch.gif", "de", "ch", false, true, "gen" );
    }

    public void Init()
    {
        // Fills the country and language data from the image paths and properties that the
        // constructor registered, so it must run after construction.
        InitCountryLanguage(mImagePaths, mProperties);
    }

    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException,
            UnsupportedEncodingException
    {
        // If the given name cannot be resolved, it is used as the sub-engine name as is and option
        // 0 (world search) is used.
        SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);

        return GetQueryURL(aQuery, aPageNumber,
                senameoption == null ? aCountry : senameoption.mSEName,
                senameoption == null ? 0 : senameoption.mOption
                );
    }

    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry)
        throws MalformedURLException, UnsupportedEncodingException
    {
        SENameOption senameoption = GetSearchEngineNameAndSearchOption(aCountry);

        return GetQueryURLForPageN(aQuery, aPageNumber,
                senameoption == null ? aCountry : senameoption.mSEName,
                senameoption == null ? 0 : senameoption.mOption
                );
    }

    public String GetNext1(String aPage, String aCountry) throws Exception
    {
        // The name is resolved first because GetNext picks its URL prefix by the full sub-engine
        // name.
        return GetNext(aPage, GetSearchEngineName(aCountry));
    }

    public String ExtractResultsFromPage1(String aPage, String aSEName) throws Exception
    {
        return ExtractResultsFromPage(aPage,GetSearchEngineName(aSEName));
    }

    public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        GetURLsFromPage(aPage, aResult, GetSearchEngineName(aSEName));
    }

    public String GetDisplayName(String aSearchEngine)
    {
        // The base name comes from GetDisplayName1; the first language and first country of the
        // sub-engine are then added by the base class.
        String lDisplayName = GetDisplayName1(aSearchEngine);
        return AddLanguageCountryToDisplayName(lDisplayName, aSearchEngine,
                GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
    }

    public String GetDisplayName1(String aSearchEngine)
    {
        String lDisplayName = null;
        // kName has no leading space, so the else branch runs: indexOf(" ") is 6 and substring(0,
        // 6) keeps the first word.
        if (kName.startsWith(" "))
        {
            lDisplayName = kName.substring(1);
        }
        else
        {
            lDisplayName = kName.substring(0, kName.indexOf(" "));
        }
        // Only dotted sub-engine names get the country-specific form; any other name is returned
        // unchanged as the display name.
        if (aSearchEngine.indexOf(".") != -1)
        {
            lDisplayName = GetDisplayName(lDisplayName,GetCountry(aSearchEngine)[0]);
        }
        else
        {
            lDisplayName = aSearchEngine;
        }
        return lDisplayName;
    }

    public String GetCategory(String aSearchEngine)
    {
        // Each of these property getters expects a name that was registered in the constructor,
        // since the looked-up properties object is used directly.
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCategory();
    }

    public String[] GetLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }

    public String[] GetCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }

    public boolean GetSearchInCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList()
    {
        // The list is built once from the image-path keys and cached, so sub-engines registered
        // after the first call will not appear in it.
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration en=mImagePaths.keys();
            while(en.hasMoreElements())
                mSubSearchEngineList.add(en.nextElement());
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException
    {
        int option = GetSECountryLanguageOption(this, aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption)
            throws MalformedURLException, UnsupportedEncodingException
    {
        // The first-page URL is always rebuilt with page 0, so this path never reads mNextPageURL.
        URL lUrl = GetQueryURL(aQuery, 0, aCountry, aOption);
        String lNewUrl ;
        if(lUrl == null)
        {
            return null;
        }
        // Page 0 and page 1 both get the plain first-page URL with no offset.
        if(aPageNumber <= 1)
        {
            return lUrl;
        }
        lNewUrl = lUrl.toString();
        // Pages after the first append StartCounter to the first-page URL. Here it is (page-1)
        // times the 10 results per page, so page 2 gives 10 and page 3 gives 20.
        lNewUrl += ("&StartCounter=" + ((aPageNumber-1)*kDefaultResultsPerPage));
        // For "tr" a second StartCounter of (page-1)*10 is appended after the first one, so page 3
        // gives "&StartCounter=20&StartCounter=20". Which value the server uses is decided by the
        // server.
        if (aCountry.equals("tr"))
        	 lNewUrl += ("&StartCounter=" + ((aPageNumber-1)*kDefaultResultsPerPage));
        return new URL(lNewUrl);
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        // Uses 10 results per page for the estimate.
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException
    {
        int option = GetSECountryLanguageOption(this, aCountry);
        return GetQueryURL(aQuery, aPageNumber, aCountry, option);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption)
            throws MalformedURLException, UnsupportedEncodingException
    {

        // The query is encoded in ISO-8859-1, the same charset that GetEncoding reports for
        // reading the pages.
        String lQ = URLEncoder.encode(aQuery.GetName(),"ISO-8859-1");
        String lUrl = null;

        lUrl = "http://search.abacho.com";
        // This is read before any branch, so every sub-engine name passed in, including Abacho.uk,
        // must have registered properties.
        String lCountry = GetCountry(aCountry)[0];
        // Only page 0 builds a new URL; any other page number returns the next-page link stored by
        // the last ExtractURLsFromPage call.
        if(aPageNumber == 0)
        {
            // The uk, it, es and se branches ignore aOption, so these sub-engines always search
            // with their fixed parameters.
            if(aCountry.equals("Abacho.uk"))
            {
                lUrl += "/uk/abacho.co.uk/index.cfm?q=" + lQ + "&country=uk";
            }
            else
            if(aCountry.equals("Abacho.it") || aCountry.equals("Abacho.es") || aCountry.equals("Abacho.se"))
            {
                lUrl += ("/" + lCountry + "/abacho." + lCountry + "/index.cfm?q=" + lQ + "&country=" + lCountry);
            }
            else
            if(aCountry.equals("Abacho.de"))
            {
                lUrl += "/de/abacho.com/index.cfm?q=" + lQ + "&country=de";
                // Option 0 searches the whole web, 1 searches by language, and 2 searches by
                // country and language; any other value adds nothing after the country parameter.
                switch(aOption)
                {
                case 0:
                    lUrl += "&com=1&x=0&y=0&mesearchkey=world";
                    break;

                case 1:
                    lUrl += "&coop=&rp=1&rf=&com=1&x=41&y=15&mesearchkey=lang_de";
                    break;

                case 2:
                    lUrl += "&coop=&rp=1&rf=&com=1&x=52&y=18&mesearchkey=country_lang_de";
                    break;

                default:
                    break;
                }
            }
            else
            {
                lUrl += "/" + lCountry + "/abacho." + lCountry + "/index.cfm?cmd=search&q=" +
                            lQ + "&coop=&rp=1&country=" + lCountry + "&rf=com&x=3&y=9&mesearchkey=";
                // Here mesearchkey is already present and empty, so an option outside 0 to 2
                // leaves it empty.
                switch(aOption)
                {
                case 0:
                    lUrl += "world";
                    break;

                case 1:
                    // at and ch search by German language rather than their own country code,
                    // matching the "de" language they are registered with.
                    if ((aCountry.equals("Abacho.at")) || (aCountry.equals("Abacho.ch")) )
                    	lUrl += "lang_de";
                    else
                    	lUrl += ("lang_" + lCountry);
                    break;

                case 2:
                    lUrl += "country_lang_" + lCountry;
                    break;

                default:
                    break;
                }
            }
        } else
        {
            lUrl = mNextPageURL;
        }
        return new URL(lUrl);
    }

    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
        // The pattern is chosen by the country of the sub-engine name, with de as the fallback.
        Pattern lPattern = GetHashRegExResults(aSEName);
        Matcher m = lPattern.matcher(aPage);
        // Only the first match is used. When the count phrase is absent the string "0" is returned
        // rather than null.
        if (m.find())
        {
            String lSeGroup = null;
            lSeGroup = m.group(1);
            lSeGroup = GetSearchResults(lSeGroup);
            return lSeGroup;
         }
        return "0";
    }

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
            throws Exception
    {
        // The size before parsing is kept so that IsLastPage can tell whether this page added any
        // links. For example, 20 before and 30 after passes true, while 20 and 20 passes false.
        int previousSize = aResult.size();
        GetURLsFromPage(aPage, aResult, aSEName);
        // Stored in the shared field so that the next GetQueryURL call with a nonzero page number
        // can fetch it.
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, aResult.size() > previousSize);
    }

    public String GetName()
    {
        return kName;
    }

    public ImageIcon GetImage(String aCountry)
    {
        // A null country means the parent engine: its icon is loaded once and cached in mImage.
        if (aCountry == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        // Per-sub-engine icons are loaded from the registered path on first request and then
        // cached in mImageObjects under the same key.
        String lPath = mImagePaths.get(aCountry);
        ImageIcon lImageIcon =
            mImageObjects.get(aCountry);
        if (lImageIcon == null)
        {
            lImageIcon = GetImageIcon(lPath);
            mImageObjects.put(aCountry, lImageIcon);
        }
        return lImageIcon;
    }

    public String GetEncoding()
    {
        return "ISO-8859-1";
    }

    private void InitHashRegEx()
    {
        mRegExResults = new Hashtable();
        mRegExResults.put("de",GetNoResultsRegExPattern());
        mRegExResults.put("fr",GetNoResultsRegExFRPattern());
        mRegExResults.put("tr",GetNoResultsRegExPatternTR());
        mRegExResults.put("uk",GetNoResultsRegExPatternUK());
        mRegExResults.put("it",GetNoResultsRegExPatternIT());
        mRegExResults.put("es",GetNoResultsRegExPatternES());
        mRegExResults.put("se",GetNoResultsRegExPatternSE());
        // at and ch share one count pattern; a country code with no entry falls back to the de
        // pattern in GetHashRegExResults.
        mRegExResults.put("at",GetNoResultsRegExPatternAT());
        mRegExResults.put("ch",GetNoResultsRegExPatternAT());
    }

    public Pattern GetHashRegExResults(String aSearchEngineName)
    {
        String lCountry = null;
        // A name without a dot, such as the parent name, is treated as de without any properties
        // lookup.
        if (aSearchEngineName.indexOf(".") != -1)
        {
            lCountry = GetCountry(aSearchEngineName)[0];
        }
        else
        {
            lCountry = "de";
        }
        Pattern lReg = (Pattern)mRegExResults.get(lCountry);
        if (lReg == null)
        {
            return (Pattern)mRegExResults.get("de");
        }
        return lReg;
    }

    public String GetImageName(String aSearchEngine)
    {
        return mImagePaths.get(aSearchEngine);
    }

    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        // Matching is by exact sub-engine name; at, ch and any unrecognized name fall through to
        // the de submission page.
        if (aSubSearchEngineName.equals("Abacho.uk"))
        {
            return "http://www.uk.abacho.com/anmelden.html";
        }
        if (aSubSearchEngineName.equals("Abacho.de"))
        {
            return "http://www.de.abacho.com/anmelden.html";
        }
        if (aSubSearchEngineName.equals("Abacho.it"))
        {
            return "http://www.abacho.it/anmelden.html";
        }
        if (aSubSearchEngineName.equals("Abacho.fr"))
        {
            return "http://www.abacho.fr/anmelden.html";
        }
        if (aSubSearchEngineName.equals("Abacho.tr"))
        {
            return "http://www.tr.abacho.com/anmelden.html";
        }
        if (aSubSearchEngineName.equals("Abacho.es"))
        {
            return "http://www.es.abacho.com/anmelden.html";
        }
        if (aSubSearchEngineName.equals("Abacho.se"))
        {
            return "http://www.se.abacho.com/anmelden.html";
        }
        else
        {
        	return "http://www.de.abacho.com/anmelden.html";
        }
    }

    public String GetGroupParent(String aSubSearchEngineName)
    {
        // fr and tr report de as their group parent; every other sub-engine has none and gets
        // null.
        if(aSubSearchEngineName.equals("Abacho.fr") || aSubSearchEngineName.equals("Abacho.tr"))
        {
            return "Abacho.de";
        }
        else
        {
            return null;
        }
    }

    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "abacho.html";
    }

    public String GetImageURL(String aSearchEngineName)
    {
        return "abacho.gif";
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception
    {
        String lPrefix = null;
        String lLastPage = null;
        String lNext = null;

        Pattern lPatternNext = GetNextRegExPattern();
        // The prefix is chosen by exact sub-engine name. Any name not listed, including Abacho.tr,
        // falls to the tr prefix in the final else.
        if(aSearchEngineName.equals("Abacho.fr"))
        {
            lPrefix = "http://search.abacho.com/fr/abacho.fr/index.cfm";
        } else
        if(aSearchEngineName.equals("Abacho.de"))
        {
            lPrefix = "http://search.abacho.com/de/abacho.com/index.cfm";
        } else
        if(aSearchEngineName.equals("Abacho.uk"))
        {
            lPrefix = "http://search.abacho.com/uk/abacho.co.uk/index.cfm";
        } else
        if(aSearchEngineName.equals("Abacho.it"))
        {
            lPrefix = "http://search.abacho.com/it/abacho.it/index.cfm";
        } else
        if(aSearchEngineName.equals("Abacho.es"))
        {
            lPrefix = "http://search.abacho.com/es/abacho.es/index.cfm";
        } else
        if(aSearchEngineName.equals("Abacho.se"))
        {
            lPrefix = "http://search.abacho.com/se/abacho.se/index.cfm";
        } else
        if(aSearchEngineName.equals("Abacho.at"))
        {
            lPrefix = "http://search.abacho.com/at/abacho.at/index.cfm";
        } else
        if(aSearchEngineName.equals("Abacho.ch"))
        {
            lPrefix = "http://search.abacho.com/ch/abacho.ch/index.cfm";
        } else
        {
            lPrefix = "http://search.abacho.com/tr/abacho.tr/index.cfm";
        }
        // LastPage pulls the link from the page with the next-link pattern, and GetNextWithPrefix
        // then combines it with the prefix to form the returned address.
        lLastPage = LastPage(aPage, lPatternNext);
        lNext = GetNextWithPrefix(lPrefix, lLastPage);
        return lNext;
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception
    {
        // de, at, ch and it pages are first cut to the part after a marker. All other sub-engines,
        // including fr, tr, uk, es and se, are scanned whole with the kRegExFr pattern.
        if(aSEName.equals("Abacho.de") || aSEName.equals("Abacho.at") || aSEName.equals("Abacho.ch") || aSEName.equals("Abacho.it"))
        {
        	Pattern lPattern = null;
        	if (aSEName.equals("Abacho.it"))
        		lPattern=GetExcludeSponsoredResultITPattern();
        	else
        		lPattern = GetExcludeSponsoredResultPattern();
            Matcher m = lPattern.matcher(aPage);
            // When the marker is found, only group 1 (marker to end of page) is scanned, so links
            // before the marker are skipped.
            if (m.find()) {

                Pattern lRegPattern = null;
                if ( (aSEName.equals("Abacho.at")) || (aSEName.equals("Abacho.ch")) )
                    lRegPattern = GetRegExAtPattern();
                else lRegPattern = GetRegExPattern();

                String lPage = m.group(1);
                GetURLs(aResult, lPage, lRegPattern, "ISO-8859-1");
            }
            else
            {
            	// Without the marker the same link pattern is run over the whole page, so links
            	// before where the marker would be are collected too.
            	Pattern lRegPattern = null;
                if ( (aSEName.equals("Abacho.at")) || (aSEName.equals("Abacho.ch")) )
                    lRegPattern = GetRegExAtPattern();
                else lRegPattern = GetRegExPattern();

                GetURLs(aResult, aPage, lRegPattern, "ISO-8859-1");
            }
        }
        else
        {
            Pattern lRegPattern = GetRegExFrPattern();
            GetURLs(aResult, aPage, lRegPattern, "ISO-8859-1");
        }
    }

    public boolean IsLastPage(int aResultSize, String aNextPage, String aSEName, boolean aNewResultsNum)
            throws Exception
    {
        // A page with no new results (aNewResultsNum false) is the last one. The remaining checks
        // treat a null or blank next link as the last page.
        return !aNewResultsNum || aNextPage == null || aNextPage.trim().length() == 0;
    }

    private Pattern GetExcludeSponsoredResultPattern()
    {
        if (mNextResult == null)
        {
            // CASE_INSENSITIVE lets tag and attribute case vary, and DOTALL lets .*? span the line
            // breaks between the marker and the end of the page.
            mNextResult = Pattern.compile(kExcludeSponsoredRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextResult;
    }

    private Pattern GetExcludeSponsoredResultITPattern()
    {
        if (mExcludeSponsoredRegExIT == null)
        {
            mExcludeSponsoredRegExIT = Pattern.compile(kExcludeSponsoredRegExIT,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mExcludeSponsoredRegExIT;
    }
    
    private Pattern GetRegExPattern()
    {
        if (mRegExPattern == null)
        {
            mRegExPattern = Pattern.compile(kRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegExPattern;
    }

    private Pattern GetRegExAtPattern()

    {
        if (mRegExAtPattern == null)
        {
            mRegExAtPattern = Pattern.compile(kRegExAt,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegExAtPattern;
    }

    private Pattern GetRegExFrPattern()
    {
        if (mRegExFrPattern == null)
        {
            mRegExFrPattern = Pattern.compile(kRegExFr,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegExFrPattern;
    }

    private Pattern GetNextRegExPattern()
    {
        if (mNextRegExPattern == null)
        {
            // The pattern is compiled once and reused by every instance through the static field;
            // the other pattern getters below follow the same lazy rule.
            mNextRegExPattern = Pattern.compile(kNextRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegExPattern;
    }

    private Pattern GetNoResultsRegExFRPattern()
    {
        if (mNoResultsRegExFRPattern == null)
        {
            mNoResultsRegExFRPattern = Pattern.compile(kNoResultsRegExFR,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegExFRPattern;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegExPattern == null)
        {
            mNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegExPattern;
    }

    private Pattern GetNoResultsRegExPatternTR()
    {
        if (mNoResultsRegExPatternTR == null)
        {
            mNoResultsRegExPatternTR = Pattern.compile(kNoResultsRegExTR,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegExPatternTR;
    }

    private Pattern GetNoResultsRegExPatternUK()
    {
        if (mNoResultsRegExPatternUK == null)
        {
            mNoResultsRegExPatternUK = Pattern.compile(kNoResultsRegExUK,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegExPatternUK;
    }

    private Pattern GetNoResultsRegExPatternIT()
    {
        if (mNoResultsRegExPatternIT == null)
        {
            mNoResultsRegExPatternIT = Pattern.compile(kNoResultsRegExIT,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegExPatternIT;
    }

    private Pattern GetNoResultsRegExPatternES()
    {
        if (mNoResultsRegExPatternES == null)
        {
            mNoResultsRegExPatternES = Pattern.compile(kNoResultsRegExES,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegExPatternES;
    }

    private Pattern GetNoResultsRegExPatternSE()
    {
        if (mNoResultsRegExPatternSE == null)
        {
            mNoResultsRegExPatternSE = Pattern.compile(kNoResultsRegExSE,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegExPatternSE;
    }
    
    /**
     * Used for both the at and ch entries in the count-pattern table.
     */
    private Pattern GetNoResultsRegExPatternAT()
    {
        if (mNoResultsRegExPatternAT == null)
        {
            mNoResultsRegExPatternAT = Pattern.compile(kNoResultsRegExAT,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegExPatternAT;
    }

}
