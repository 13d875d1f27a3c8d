/*
 * Builds Seekport query URLs and reads Seekport result pages: the result links, the link to the
 * next page, and the total hit count. The first page of a query is built from the UTF-8 encoded
 * query and a domain option. Later pages either get a firstresult offset or reuse the next-page
 * link that ExtractURLsFromPage stored in mNextPageURL, so that method must parse page N before
 * GetQueryURL is asked for a nonzero page. Three patterns, each compiled on first use, do the HTML
 * matching. The methods whose names end in 1 first resolve the given engine name through the
 * superclass and then forward to the plain versions.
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

/**
 * Class defines the Seekport search engine. It extends superclass SearchEngine
 * and implements required and optional interfaces.
 * @see SearchEngine ISearchEngine ISearchEnginePageN ISearchEngineResults ISearchEngineParser
 */
public class Seekport extends SearchEngine
                      implements ISearchEngine,
                                 ISearchEngine2,
                                 ISearchEngineResults,
                                 ISearchEnginePageN,
                                 ISearchEngineParser,
                                 ISubmitter,
                                 ISearchEngine4
{
    /**
     * Page size used both for the firstresult offset and for estimating which page a ranking
     * position falls on.
     */
    private final static int kDefaultResultsPerPage = 10; 
  
    private final static String kName = "Seekport Engines";
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/seekport.gif";
    private final static String kSEURL = "http://www.seekport.de/";

    // Matches the link of each search result
    private final static String kRegEx = "class=\"result\"><span\\s+class=\"headlines\"><a href=\"(.*?)\">";
    /**
     * Compiled from kRegEx on the first call to GetRegExPattern and kept per instance; group 1 is
     * the href of one result link.
     */
    private Pattern mRegEx;

    //    <html dir="ltr"><BODY  BGCOLOR="#FFFFFF" TEXT="#000000" LINK="#0000aa" VLINK="#ff0000" OnLoad="checknow(0)"><form>
    private final static String kNextRegEx = "<html.*href=\"(.*?)\">&gt";
    /**
     * Next-page pattern. With DOTALL, the greedy .* after <html makes the match settle on the last
     * href in the page that is followed by ">&gt". Group 1 is that href.
     */
    private Pattern mNextRegEx;

    //              <td colspan=3 valign="top" bgcolor="#ffffff" nowrap>&nbsp;<b>5</b>&nbsp;<img align="absmiddle" src="/img/pixel-grey.gif" width="10" height="5" hspace="0">&nbsp;
    //               <img align="absmiddle" src="/img/pixel-green.gif" width="54" height="5" hspace="5"></td><td colspan=2 class="themen" nowrap>&nbsp;Treffer
    private final static String kNoResultsRegEx = "nowrap>&nbsp;<b>(.*?)</b>&nbsp;<img\\s+align=\"absmiddle\".*?class=\"themen\"\\s+nowrap>&nbsp;Treffer";
    /**
     * Hit-count pattern: group 1 is the text inside the <b> element that comes before the Treffer
     * label, as in the sample markup above.
     */
    private Pattern mNoResultsRegEx;

    /**
     * Registers the single sub engine "Seekport" with de as both language and country.
     */
    public Seekport()
    {
        AddSubSearchEngine("Seekport", kImagePath, "de", "de", false, true, "gen");
    }

    public void Init()
    {
        InitCountryLanguage(mImagePaths, mProperties);            
    }

    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aSE) throws MalformedURLException, UnsupportedEncodingException
    {
        // When the name cannot be resolved, the raw aSE and option 0 are passed on, and option 0
        // produces the domain=de query in GetQueryURL.
        SearchEngine.SENameOption aSEOption = GetSearchEngineNameAndSearchOption(aSE);
        return GetQueryURL(aQuery, aPageNumber, (aSEOption == null) ? aSE : aSEOption.mSEName,
                                                (aSEOption == null) ? 0 : aSEOption.mOption);
    }

    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aSE) throws MalformedURLException, UnsupportedEncodingException
    {
        SearchEngine.SENameOption aSEOption = GetSearchEngineNameAndSearchOption(aSE);
        return GetQueryURLForPageN(aQuery, aPageNumber, (aSEOption == null) ? aSE : aSEOption.mSEName,
                                                        (aSEOption == null) ? 0 : aSEOption.mOption);
    }

    public String GetNext1(String aText, String aSE) throws Exception
    {
        return GetNext(aText, GetSearchEngineName(aSE));
    }

    public String ExtractResultsFromPage1(String aPage, String aSE) throws Exception
    {
        return ExtractResultsFromPage(aPage, GetSearchEngineName(aSE));
    }

    public void GetURLsFromPage1(String aText, ArrayList aUrls, String aSE) throws Exception
    {
        GetURLsFromPage(aText, aUrls, GetSearchEngineName(aSE));
    }
  
  
    public String GetDisplayName(String aSE)
    {
        String aName = GetDisplayName1(aSE);
        // Only the first language and the first country of the sub engine are added to the name.
        return AddLanguageCountryToDisplayName(aName, aSE, GetLanguage(aSE)[0], GetCountry(aSE)[0]);
    }

    public String GetDisplayName1(String aSE)
    {
        return "Seekport";
    }

    public String GetCategory(String aSE)
    {
        // aSE must be a name registered by the constructor, because the looked-up properties are
        // used without a null check.
        SearchEngineProperties aSearchEngineProperties = mProperties.get(aSE);
        return aSearchEngineProperties.getCategory();
    }

    public String[] GetLanguage(String aSE)
    {
        SearchEngineProperties aSearchEngineProperties = mProperties.get(aSE);
        return aSearchEngineProperties.getLanguage();
    }

    public String[] GetCountry(String aSE)
    {
        SearchEngineProperties aSearchEngineProperties = mProperties.get(aSE);
        return aSearchEngineProperties.getCountry();
    }

    public boolean GetSearchInCountry(String aSE)
    {
        SearchEngineProperties aSearchEngineProperties = mProperties.get(aSE);
        return aSearchEngineProperties.isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSE)
    {
        SearchEngineProperties aSearchEngineProperties = mProperties.get(aSE);
        return aSearchEngineProperties.isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList()
    {
        // The list is built once from the registered image-path keys and then cached, so it is
        // only read on later calls.
        if(mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            for(Enumeration aEnum = mImagePaths.keys(); aEnum.hasMoreElements();)
            {
                mSubSearchEngineList.add(aEnum.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        // The option comes from the superclass and is based on this engine's country and language
        // settings for aCountry.
        int aOption = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, aOption);
    }

    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
    {
        // Always builds the fresh first-page URL (page 0), so the offset below is added to the
        // base query and never to mNextPageURL.
        URL aURL = GetQueryURL(aQuery, 0, aCountry, aOption);
        if(aURL == null)
            return null;

        // Pages 1 and below need no offset, so the base URL is returned unchanged.
        if(aPageNumber <= 1)
            return aURL;

        String aUrl = aURL.toString();
        // The offset is 1-based. For page 3 it is (3 - 1) * 10 + 1 = 21, so &firstresult=21 is
        // appended.
        aUrl = new StringBuffer().append(aUrl).append("&firstresult=").append((aPageNumber - 1) * kDefaultResultsPerPage + 1).toString();
        return new URL(aUrl);        
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
    {
        int aOption = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        return GetQueryURL(aQuery, aPageNumber, aCountry, aOption);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption) throws MalformedURLException, UnsupportedEncodingException
    {
        String aQueryName = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String aUrl = kSEURL;
        // Page 0 starts a new query. Any other value reuses the link that ExtractURLsFromPage
        // saved from the previous page.
        if (aPageNumber == 0)
        {
            aUrl = new StringBuffer().append(aUrl).append("q?xml=1&dt=&cpics=&country=DE&prev=0&www=on&query=").append(aQueryName).append("&eulang=0&showscopes=on").toString();
            // Option 1 searches all domains; every other option limits results to domain=de.
            if(aOption == 1)
                aUrl = new StringBuffer().append(aUrl).append("&domain=all").toString();
            else
                aUrl = new StringBuffer().append(aUrl).append("&domain=de").toString();
        }
        else
        {
            aUrl = mNextPageURL;
        }
        return new URL(aUrl);        
    }

    public String ExtractResultsFromPage(String aText, String aSE) throws Exception
    {
        // If the count block is found, its text goes through GetSearchResults; otherwise the
        // result is "0".
        Pattern aRegEx = GetNoResultsRegExPattern();
        Matcher aMatcher = aRegEx.matcher(aText);
        if (aMatcher.find())
        {
            String aResults = null;
            aResults = aMatcher.group(1);
            aResults = GetSearchResults(aResults);
            return aResults;
        }
        return "0";        
    }

    public boolean ExtractURLsFromPage(String aText, ArrayList aUrls, String aSE) throws Exception
    {
        GetURLsFromPage(aText, aUrls, aSE);
        // The next-page link is stored before the last-page check, so a following GetQueryURL call
        // with a nonzero page follows it.
        mNextPageURL = GetNext(aText, aSE);

        return IsLastPage(aUrls.size(), mNextPageURL, aSE, false);
       
    }

    public String GetName()
    {
        return kName;
    }

    public ImageIcon GetImage(String aCountry)
    {
        // A null country shares one cached icon. Each other country gets its own cached icon, all
        // loaded from the same image path.
        if(aCountry == null)
        {
            if(mImage == null) 
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        ImageIcon aImage = mImageObjects.get(aCountry);
        if(aImage == null)  
        {
            aImage = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, aImage);
        }    
        return aImage; 
    }

     public String GetEncoding()
     {
        return "UTF-8";
     }

    public String GetImageName(String aSE)
    {
        return mImagePaths.get(aSE);
    }

    public String GetNext(String aText, String aSE) throws Exception
    {
        // LastPage picks the next-page href using the next-page pattern, and the site root is put
        // in front of it.
        return GetNextWithPrefix(kSEURL, LastPage(aText, GetNextRegExPattern()));
    }
    
    public void GetURLsFromPage(String aText, ArrayList aUrls, String aSE) throws Exception
    {
        GetURLs(aUrls, aText, GetRegExPattern(), "UTF-8");
    }

    /**
     * aSE and aEmptined are ignored; the decision rests on the URL count and the next link alone.
     */
    public boolean IsLastPage(int aUrlsCount, String aText, String aSE, boolean aEmptined) throws Exception
    {
        return IsLastPage(aUrlsCount, aText);
    }

    public String GetSubmissionURL(String aSE)
    {
        return "http://www.jubii.dk/links";
    }

    public String GetGroupParent(String aSubSearchEngineName)
    {
        return null;
    }

    public String GetDescriptionURL(String aSE)
    {
        return "google.html";
    }

    public String GetImageURL(String aSE)
    {
        return "google.gif";
    }

    /**
     * Compiled once per instance. DOTALL lets the lazy groups span line breaks in the HTML.
     */
    private Pattern GetRegExPattern()
    {
        if(mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mRegEx;
    }

    private Pattern GetNextRegExPattern()
    {
        if(mNextRegEx == null)
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern()
    {
        if(mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegEx;
    }

}
