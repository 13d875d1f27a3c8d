/*
 * Builds query URLs for the Austronaut sub-engine and extracts result entries and the next-page
 * link from its ISO-8859-1 pages, using three regular expressions compiled on first use. A country
 * string is turned into a scope option, either by SearchEngine.GetSECountryLanguageOption or, in
 * GetQueryURL1 and GetQueryURLForPageN1, by GetSearchEngineNameAndSearchOption. That option
 * selects the wo parameter of the first-page URL. ExtractURLsFromPage collects entries into the
 * caller's list, parsing only the organic block when its markers are present, and saves the
 * next-page link in mNextPageURL. GetQueryURL returns that link for any nonzero page number, so
 * pages have to be parsed in order.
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

public class Austronaut  extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser,ISubmitter,ISearchEngine4 
{
    /**
     * Twenty entries per page; this value drives the ab offset in GetQueryURLForPageN and
     * GetPageAproximationForPosition.
     */
    private final static int kDefaultResultsPerPage = 20; 
    
    private final static String kName="\u0041ustronaut Engines";
    private final static String kImagePath="com/evdevel/awebrank/searchengine/austronaut.gif";
    
    private static final String kSEURL="http://www2.austronaut.at/";
    /**
     * The greedy <html.* backtracks from the end of the page, so group 1 is the text after the
     * last start marker, up to the first end marker that follows it; case-insensitive matching
     * lets the markers appear in any case.
     */
    private static final String kOmitSponsoredRegEx="<html.*SUCHERGEBNIS\\s+ANFANG(.*?)SUCHERGEBNIS\\s+ende";
    static private Pattern  mOmitSponsoredRegEx;
    
    /**
     * Group 1 is the anchor's visible text, not its href. The pattern expects a br tag,
     * whitespace, optional b tags and then the link, and the href value itself is skipped.
     */
    final private static String kRegEx = "<b(?:R|r)>\\s+(?:<b>)*<a\\s+href=\"[^\"]*?\">([^<]*?)</a>";
    static private Pattern mRegEx;
    
    /**
     * Matches the link in a right-aligned cell marked with a next comment. Group 1 stops at a
     * closing quote or, for an unquoted href, at the closing >.
     */
    final private static String kNextRegEx = "<TD\\s+align=(?:\")*right(?:\")*>\\s*<!-- next -->\\s*<A\\s+href=(?:\")*([^\"]*?)(?:\"|>)";
    static private Pattern mNextRegEx;
    
    public Austronaut()
    {
        // Registers the single sub-engine whose settings the property getters read back. Init
        // later passes mImagePaths and mProperties to the inherited InitCountryLanguage.
        AddSubSearchEngine("Austronaut",kImagePath,"de","at",true,true,"gen");
    }
    
    public void Init()
    {
        InitCountryLanguage(mImagePaths,mProperties);
    }
      
    public URL GetQueryURL1(Query aQuery, int aPageNumber,String aCountry)
    throws MalformedURLException,UnsupportedEncodingException       
    {
        SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
        // When no mapping is found, aCountry is used as the engine name and option 0 (all) is
        // used.
        return GetQueryURL(aQuery,aPageNumber,seNameOption==null?aCountry:seNameOption.mSEName,seNameOption==null?0:seNameOption.mOption);
    }
    
    public URL GetQueryURLForPageN1(Query aQuery,int aPageNumber,String aCountry)
    throws MalformedURLException,UnsupportedEncodingException
    {                         
        SENameOption seNameOption = GetSearchEngineNameAndSearchOption(aCountry);
        return GetQueryURLForPageN(aQuery,aPageNumber,seNameOption==null?aCountry:seNameOption.mSEName,seNameOption==null?0:seNameOption.mOption);
    }
    
    public String GetNext1(String aPage,String aCountry) 
    throws Exception 
    {
        // Maps the country to a sub-engine name first, but GetNext ignores that name, so only
        // aPage decides the result.
        return GetNext(aPage,GetSearchEngineName(aCountry));
    }
    
    public String ExtractResultsFromPage1(String aPage,String aSEName)
    throws Exception 
    {
        // Always reports zero hits; no count is parsed from the page.
        return "0";
    }
    
    public void GetURLsFromPage1(String aPage,ArrayList aResult,String aSEName)
    throws Exception 
    {
        GetURLsFromPage(aPage,aResult,GetSearchEngineName(aSEName));
    }
     
    public String GetDisplayName(String aSearchEngine) 
    {
        String displayName = GetDisplayName1(aSearchEngine); 
        // Appends the first configured language and country to the fixed name. aSearchEngine must
        // be registered, or the property getters throw NullPointerException.
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine, GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]); 
    }
    
    public String GetDisplayName1(String aSearchEngine) 
    {
        return "Austronaut";
    }
    
    public String GetCategory(String aSearchEngine)
    {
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
        // Built once from the keys of mImagePaths; sub-engines added after the first call are not
        // listed.
        if(mSubSearchEngineList==null)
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
           
    public URL GetQueryURLForPageN(Query aQuery,int aPageNumber,String aCountry)
    throws MalformedURLException,UnsupportedEncodingException
    {                         
        // The option derived from the country decides the wo scope of the first-page URL.
        int option = SearchEngine.GetSECountryLanguageOption(this,aCountry);
        return GetQueryURLForPageN(aQuery,aPageNumber,aCountry,option);
    }               

    public URL GetQueryURLForPageN(Query aQuery,int aPageNumber,String aCountry,int aOption)
    throws MalformedURLException,UnsupportedEncodingException
    {                         
        // Page 0 forces a fresh first-page URL rather than the stored next link.
        URL url = GetQueryURL(aQuery,0,aCountry,aOption);
        if( null==url )
            return null;
        if( aPageNumber<=1 )
            return url;
        String urlString = url.toString();
        // Appends both a zero-based page index and a result offset, so page 3 gives &page=2&ab=40.
        urlString = urlString+ "&page="+(aPageNumber-1)+"&ab="+((aPageNumber-1)*kDefaultResultsPerPage);
        return new URL(urlString);
    }               
    
    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);
    }
    
    public URL GetQueryURL(Query aQuery, int aPageNumber,String aCountry)
    throws MalformedURLException,UnsupportedEncodingException       
    {
        int option = SearchEngine.GetSECountryLanguageOption(this,aCountry);
        return GetQueryURL(aQuery,aPageNumber,aCountry,option);
    }       
 
    public URL GetQueryURL(Query aQuery, int aPageNumber,String aCountry,int aOption)
    throws MalformedURLException,UnsupportedEncodingException     
    {
        // Encoded as ISO-8859-1, matching GetEncoding and the charset given to GetURLs.
        String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
        String url=null;
        url = kSEURL;
        // Only page 0 builds a URL from the query. Other pages return mNextPageURL from the last
        // ExtractURLsFromPage, and a null link makes new URL throw MalformedURLException.
        if( aPageNumber==0 )
        {
            url = url+ "page.php?inc=suchergebnis.inc&channel=austronaut&first=1&begriff=";
            // Options 0, 1 and 2 set wo to all, de and at, each appending the encoded term after
            // begriff= first.
            switch (aOption)
            {
                case 0 : //All
                    url = url + query+"&wo=all";
                    break;
                case 1 : //DE
                    url = url + query+"&wo=de";
                    break;
                case 2 : //AT
                    url = url + query+"&wo=at";
                    break; 
            }
        }
        else
        {
            url =  mNextPageURL;
        }
        return new URL(url);
    }  
    
    public boolean ExtractURLsFromPage(String aPage,ArrayList aResult,String aSEName)
    throws Exception 
    {
        GetURLsFromPage(aPage,aResult,aSEName);
        mNextPageURL = GetNext(aPage,aSEName);
        // Passes false for aNewResults, but this class's IsLastPage ignores that flag.
        return IsLastPage(aResult.size(),mNextPageURL,aSEName,false);       
    }

    public String GetName() { return kName; }
    
    public ImageIcon GetImage(String aCountry) 
    {
        // A null country shares one cached icon; other countries are cached per key, all loaded
        // from the same image path.
        if(aCountry==null)
        {
            if( mImage==null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        ImageIcon image = mImageObjects.get(aCountry);
        if( image==null)
        {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry,image);
        }
        return image;
    }
    
    public String GetEncoding(){ return "ISO-8859-1"; }
    
    public String GetImageName(String aSearchEngine) 
    {
        return mImagePaths.get(aSearchEngine);
    }
    
    public String GetNext(String aPage,String aSearchEngineName) 
    throws Exception 
    {
        // The link that LastPage picks from the next-cell matches is prefixed with kSEURL.
        return GetNextWithPrefix(kSEURL,LastPage(aPage, GetNextRegExPattern()));
    }
    
    public void GetURLsFromPage(String aPage,ArrayList aResult,String aSEName)
    throws Exception 
    {
        // Restrict parsing to the organic results block when it can be found
        Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
        // If either marker is missing, the whole page is parsed, so entries outside the organic
        // block can also be collected.
        if( matcher.find() )
        {
            GetURLs(aResult,matcher.group(1),GetRegExPattern(),"ISO-8859-1");
        }
        else 
        {
            GetURLs(aResult,aPage,GetRegExPattern(),"ISO-8859-1");
        }
    }
    
    public boolean IsLastPage(int aResultSize, String aNextPageURL,String aSEName,boolean aNewResults )
    throws Exception 
    {
        // Unlike in Atweb, aNewResults and aSEName are ignored here; only the result count and the
        // next link decide.
        return IsLastPage(aResultSize,aNextPageURL);
    }
    
    public String GetSubmissionURL(String aSubSearchEngineName)
    {
        return "https://www2.austronaut.at/page.php?channel=anmeldung&xsize=1280";
    }
    
    public String GetGroupParent(String aSubSearchEngineName)
    {
        // Returns null for every name, so no sub-engine of this class has a group parent.
        return null;
    }
    
    public String GetDescriptionURL(String aSearchEngineName)
    {
        return "austronaut.html";
    }
    
    public String GetImageURL(String aSearchEngineName)
    {
        return "austronaut.gif";
    }
    
    
    private Pattern GetOmitSponsoredRegExPattern()
    {
        // Each pattern is compiled on first use and shared by all instances through its static
        // field; DOTALL lets . span line breaks.
        if( mOmitSponsoredRegEx==null )
            mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        return mOmitSponsoredRegEx;
    }
    
    private Pattern GetRegExPattern()
    {
        if( mRegEx==null )
            mRegEx = Pattern.compile(kRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        return mRegEx;
    }
    
    private Pattern GetNextRegExPattern()
    {
        if( mNextRegEx==null )
            mNextRegEx = Pattern.compile(kNextRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        return mNextRegEx;        
    }
}
