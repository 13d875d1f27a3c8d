/*
 * Adapts one French-language search site to the shared SearchEngine framework. It builds query
 * URLs and uses three regular expressions to pull result links, the total hit count and the
 * next-page link out of the returned HTML. Paging keeps state: ExtractURLsFromPage stores the
 * scraped next link in mNextPageURL, and GetQueryURL with a non-zero page number returns that
 * stored link, so each page must be parsed before the next one is requested. The methods whose
 * names end in 1 first map a country key to a registered engine name and option, then delegate to
 * the plain versions.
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

public class Alice extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{
    /**
     * Results per page passed to the shared page-estimate helper in
     * GetPageAproximationForPosition.
     */
    private static final int   kDefaultResultsPerPage = 10;
    private static final String kName           = "Alice Engines";
    /**
     * Captures the href of each result anchor: a list item whose link has class lbluN, opens in a
     * new window and carries an onmouseover handler; [^<]*? keeps the match inside that one
     * opening tag.
     */
    private static final String kRegEx          = "<li><a\\s+class=\"lblu\\d+\"\\s+TARGET=\"_blank\"\\s+onmouseover=" 
                                                 + "[^<]*?href=\"(.*?)\">";
    private static Pattern mRegEx;
    /**
     * Because "<html.*" is greedy under DOTALL, the match backtracks from the end of the page, so
     * the captured href belongs to the last linkRosso link whose bold label starts with
     * "Suivante".
     */
    private static final String kNextRegEx      = "<html.*href=\"(.*?)\"\\s+class=\"linkRosso\"><b>Suivante";
    private static Pattern mNextRegEx;
    /**
     * Captures the text between the bold tag closing after "pour" and the word ending in "ponses";
     * each lone dot matches any single character, so the accented letters need no exact byte form.
     */
    private static final String kNoResultsRegEx = "<b>R.sultats</b>\\s+pour.*?</b>\\s+(.*?)\\s+r.ponses";
    private static Pattern mNoResultsRegEx;
    
    private static final String kSEName         = "Alice";
    private static final String kSEURL          = "http://rechercher.aliceadsl.fr";
    private static final String kImagePath   = "com/evdevel/awebrank/searchengine/fr.gif";

    
    public Alice()
    {
        // Registers one sub-engine under kSEName with the flag image, the two fr codes, both
        // boolean options set and category gen.
        AddSubSearchEngine(kSEName,kImagePath,"fr","fr",true,true,"gen");
    }
    
    public void Init()
    {
        InitCountryLanguage(mImagePaths,mProperties);          
    }
    
    public  URL GetQueryURL1(Query aQuery,int aPageNumber,String aCountry) throws MalformedURLException,UnsupportedEncodingException
    {
        // A null lookup means the key is not mapped; the key itself is then used as the engine
        // name with option 0, which adds no lr parameter to the first-page URL.
        SENameOption  searchEngineNameAndSearchOption=GetSearchEngineNameAndSearchOption(aCountry);        
        return GetQueryURL(aQuery,aPageNumber,searchEngineNameAndSearchOption==null?aCountry:searchEngineNameAndSearchOption.mSEName,searchEngineNameAndSearchOption==null?0:searchEngineNameAndSearchOption.mOption);
    }    

    public URL GetQueryURLForPageN1(Query aQuery,int aPageNumber,String aCountry) throws MalformedURLException,UnsupportedEncodingException
    {
        // Same fallback as GetQueryURL1, but for a direct jump to page N.
        SENameOption  searchEngineNameAndSearchOption=GetSearchEngineNameAndSearchOption(aCountry);        
        return GetQueryURLForPageN(aQuery,aPageNumber,searchEngineNameAndSearchOption==null?aCountry:searchEngineNameAndSearchOption.mSEName,searchEngineNameAndSearchOption==null?0:searchEngineNameAndSearchOption.mOption);
    }    

    public String GetNext1(String aPage,String aCountry) throws Exception
    {        
        // The key is mapped to an engine name, although GetNext does not use that name.
        return GetNext(aPage,  GetSearchEngineName(aCountry));
    }
    
    public String ExtractResultsFromPage1(String aPage,String aSEName) throws Exception
    { 
        return ExtractResultsFromPage(aPage,  GetSearchEngineName(aSEName));
    }

    public void GetURLsFromPage1(String aPage,ArrayList aResult,String aSEName) throws Exception
    { 
        GetURLsFromPage(aPage,aResult,GetSearchEngineName(aSEName));
    }
    public String GetDisplayName(String aSearchEngine)
    { 
        String displayName = GetDisplayName1(aSearchEngine);
        // Only the first language and first country entries are appended to the base display name.
        return AddLanguageCountryToDisplayName(displayName, aSearchEngine,GetLanguage(aSearchEngine)[0], GetCountry(aSearchEngine)[0]);
    }

    public String GetDisplayName1(String aSearchEngine)
    { 
        return kSEName;
    }

    public String GetCategory(String aSearchEngine)
    {
        // Each property getter dereferences the lookup result without a null check, so the name
        // must be one that has been registered.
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
        // Built on the first call from the keys of mImagePaths and cached; names registered
        // afterwards are not added to the list.
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();

            Enumeration names = mImagePaths.keys();

            while (names.hasMoreElements())
            {
                mSubSearchEngineList.add(names.nextElement());
            }
        }

        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery,int aPageNumber,String aCountry) throws MalformedURLException,UnsupportedEncodingException
    {
        int option=GetSECountryLanguageOption(this,aCountry);
        return GetQueryURLForPageN(aQuery, aPageNumber,aCountry, option);
    }    

    public URL GetQueryURLForPageN(Query aQuery,int aPageNumber,String aCountry, int aOption) throws MalformedURLException,UnsupportedEncodingException
    {
        // Always builds the fresh first-page query (page 0), so the stored next-page link is never
        // used here; deeper pages are reached by appending offsets instead.
        URL url = GetQueryURL(aQuery, 0,aCountry,aOption);

        if (url == null)
        {
            return null;
        }


        // Page numbers of 1 or less, including 0 and negatives, return the plain first-page URL.
        if (aPageNumber <= 1)
        {
            return url;
        }


        String urlString = url.toString();

        // Offsets assume ten results per page: page 3 appends &adpage=3&www_start=21, since (3 -
        // 1) * 10 + 1 = 21.
        urlString = urlString + "&adpage=" + aPageNumber + "&www_start=" + ((aPageNumber - 1) * 10 + 1);

        return new URL(urlString);
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public  URL GetQueryURL(Query aQuery,int aPageNumber,String aCountry) throws MalformedURLException,UnsupportedEncodingException
    {
       int option=GetSECountryLanguageOption(this,aCountry);
        return GetQueryURL(aQuery, aPageNumber,aCountry,option);
    }    

    public  URL GetQueryURL(Query aQuery,int aPageNumber,String aCountry,int aOption) throws MalformedURLException,UnsupportedEncodingException
    {
        // The query text is form-encoded as ISO-8859-1, so a space becomes + and é becomes %E9.
        String query=URLEncoder.encode(aQuery.GetName(),"ISO-8859-1");
        
        String url = kSEURL;

        url+="/recherche/cgi/recherche.cgi?qs="+query;
        // Page 0 builds a new query: option 2 appends lr=countryFR, option 1 appends lr=fr, and
        // any other value adds nothing. Any other page number ignores the query and returns
        // mNextPageURL as stored by ExtractURLsFromPage.
        if(aPageNumber==0)
        {
            if(aOption == 2)//countryFR
                url+="&lr=countryFR";
            else if(aOption == 1)
               url+="&lr=fr";

        }
       else
           url=mNextPageURL;
        
        return new java.net.URL(url);        
    }

    public String ExtractResultsFromPage(String aPage,String aSEName) throws Exception
    { 
        Pattern pattern= GetNoResultsRegExPattern();
        
        Matcher matcher =  pattern.matcher(aPage);

        // When the count text is missing the method returns "0" rather than throwing; a captured
        // count is normalized by GetSearchResults.
        if(matcher.find()) 
        {
            String  noResults=null;
            noResults=matcher.group(1);
            noResults = GetSearchResults(noResults);
            return noResults;
        }
        else
            return "0";
    }
    
    public  boolean ExtractURLsFromPage(String aPage,ArrayList aResult,String aSEName) throws Exception
    {
        // Order matters: the links are collected first, then the next-page link is stored for the
        // following GetQueryURL call.
        GetURLsFromPage(aPage,aResult,aSEName);
        
        mNextPageURL=GetNext(aPage, aSEName);
        
        // aNewResults is passed as true, so the answer rests only on the result count and the next
        // link.
        return IsLastPage(aResult.size(),mNextPageURL,aSEName,true);
    }
  
    
    public String GetNext(String aPage,String aSearchEngineName) throws Exception
    { 
        // LastPage runs the next-page pattern, and its result is joined with the site root by
        // GetNextWithPrefix.
        String next=LastPage(aPage,GetNextRegExPattern());        
        return GetNextWithPrefix(kSEURL,next);
    }

    public void GetURLsFromPage(String aPage,ArrayList aResult,String aSEName) throws Exception
    {    
        // Passes ISO-8859-1, the same name used to encode the query and returned by GetEncoding.
        GetURLs(aResult,aPage,GetRegExPattern(), "ISO-8859-1");
    }
  
    public boolean IsLastPage(int aResultSize,String aNextPageURL,String aSEName,boolean aNewResults) throws Exception
    { 
        // True when the two-argument check says so, or when the caller reports no new results.
        return (IsLastPage(aResultSize,aNextPageURL) || !aNewResults);
    }

    public String GetName()
    {        
        return kName;
    }
    
    public ImageIcon GetImage(String aCountry)
    {
        // A null country shares one lazily loaded icon; every other key gets its own cache entry,
        // although all entries load the same image path.
        if (aCountry == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }

            return mImage;
        }

        ImageIcon image = mImageObjects.get(aCountry);

        if (image == null)
        {
            image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry,image);
        }

        return image;
    }    
    
    public String GetEncoding()
    {
        return "ISO-8859-1";
    }

    public String GetImageName(String aSearchEngine)
    {
        return mImagePaths.get(aSearchEngine);
    }
    
    private Pattern GetRegExPattern()
    {
        // The patterns are static and compiled on first use, so all instances share them;
        // CASE_INSENSITIVE lets TARGET or target match, and DOTALL lets the wildcards span line
        // breaks.
        if(mRegEx==null)
            mRegEx=Pattern.compile(kRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
       
        return mRegEx; 
    }
    
    private Pattern GetNextRegExPattern()
    {
        if(mNextRegEx==null)
            mNextRegEx=Pattern.compile(kNextRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        
        return mNextRegEx; 
    }
    
    private Pattern GetNoResultsRegExPattern()
    {
        if(mNoResultsRegEx==null)
            mNoResultsRegEx=Pattern.compile(kNoResultsRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

        return mNoResultsRegEx; 
    }
}
