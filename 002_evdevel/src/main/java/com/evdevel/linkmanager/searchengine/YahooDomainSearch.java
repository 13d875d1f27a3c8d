/*
 * Adapts Yahoo search to the link manager: it builds query URLs for the site-explorer domain
 * search, for site: target searches and for the advanced web search, then parses the returned HTML
 * with regular expressions to collect result links, the next-page link and the inlink count. The
 * result and next-link patterns are static and are replaced by InitPatterns, GetQueryURL,
 * GetSearchTargetQuery and GetQuery, so the builder called last decides how later pages are
 * parsed. A query builder or InitPatterns must run before GetURLsFromPage, because mRegExPattern
 * starts unset. The parameter-description methods describe the five advanced-search inputs that
 * GetQuery reads from its parameter map.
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
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/*
 * Yahoo site explorer - domain search engine.
 */
 public class YahooDomainSearch extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets, ISearchEngineGroup
{
    /**
     * The image tables are static but are recreated by every constructor call, so constructing
     * another instance drops icons already cached in mImageObjects; the only key stored is
     * kDomainSearch.
     */
    public YahooDomainSearch()
    {
        // yahoo domain search image
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        
        //domain search
        mImagePaths.put(kDomainSearch, YAHOO_IMAGE_PATH);
    }
    
    /**
     * Unconditionally reports that an update is available.
     */
    public boolean IsUpdateAvailable()
    {
        return true;
    }
    
    /*
     * Get Next URL from the result page.
     * Patern based on the string returned from Yahoo indicating the next page.
     */
    public String GetNext(String aPage, String aSEName)
            throws Exception
    {
        String next = null;
        next = LastPage(aPage, mNextRegExPattern);
        
        if (next.startsWith("http%3A") || next.startsWith("http%3a"))
        {
            if ((next.indexOf("%3f") == -1) && (next.indexOf("%3F") == -1))
            {
                next = next.replaceFirst("%3A", ":");
                // Both letter cases are tried because the hex digits in the encoded colon may come
                // in either case.
                next = next.replaceFirst("%3a", ":");
            }
            else
            {
                // URLDecoder turns '+' into a space, so the whitespace replacement that follows
                // restores runs of spaces to a single '+' before the URL is used again.
                next = URLDecoder.decode(next, "UTF-8");
            }
            
            next = next.replaceAll("\\s+", "+");
        }
        
        return next;
    }
    
    /*
     * Break down the page and extract URLs.
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult,
            HashSet aHashSet, String aSEName)
            throws Exception
    {
        // Matches are collected with the current mRegExPattern, so the result depends on which
        // query builder last set that pattern; the collected list is then passed to
        // ReplaceBInUrls.
        GetURLs(aResult, aHashSet, aPage, mRegExPattern, ENCODING);
        ReplaceBInUrls(aResult);
    }
    
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
            throws Exception
    {
        // An empty next-page URL marks the last page. A non-empty next link with zero results is
        // treated as a parse failure and throws rather than continuing to page through.
        boolean lastPage = aNextPageURL.length() == 0;
        
        if (!lastPage && (aResultSize == 0))
        {
            throw new Exception("Empty result array.");
        }
        
        return lastPage;
    }
    
    /*
     * Initialize regular expression patterns with values according to search
     * engine criteria, performance.
     */
    public void InitPatterns()
    {
        mRegExPattern = Pattern.compile("<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*" + 
            		"\\s*href=\"http://(?:\\S+[*][*])*(.*?)\"\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        
        // Captures the href of the "Next" anchor inside the yschnxtb block of a site-explorer
        // results page.
        mNextRegExPattern = Pattern.compile(
                "<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    
    public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry)
            throws MalformedURLException, UnsupportedEncodingException
    {
        // Both domain-search patterns are recompiled here so that parsing of site-explorer pages
        // is restored even after GetQuery or GetSearchTargetQuery replaced the shared patterns.
        mRegExPattern = Pattern.compile("<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*" + 
        		"\\s*href=\"http://(?:\\S+[*][*])*(.*?)\"\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        
        mNextRegExPattern = Pattern.compile(
                "<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        // The query is encoded before the "http%3A%2F%2F" prefix is added. For page 0 with
        // "site.com", p becomes "http%3A%2F%2Fsite.com"; any other page number leaves p empty, and
        // aCountry is not used.
        String query = URLEncoder.encode(aQuery, ENCODING);

        StringBuffer url = new StringBuffer("");
        url.append("http://siteexplorer.search.yahoo.com/advsearch?bwm=i&bwmo=d&bwmf=s&p=");
        
        // the query itself
        if (aPageNumber == 0)
            url.append( new StringBuffer("http%3A%2F%2F").append(query).toString());
        
        String urlString = url.toString().replaceFirst("%3A//", "://");
        
        return new URL(urlString);
    }
    
    public String GetName()
    {
        return kDomainSearch;
    }
    
    public ImageIcon GetImage(String aCountry)
    {
        // A null country selects the single default icon, which is loaded on first use and then
        // reused.
        if(aCountry == null)
        {
            if(mImage == null)
                mImage = GetImageIcon(YAHOO_IMAGE_PATH);          
            return mImage;
        }
        // For a named key, the icon is loaded from the path registered for that key and cached in
        // mImageObjects, so each later call returns the same object.
        String path = (String)mImagePaths.get(aCountry);
        ImageIcon image = (ImageIcon)mImageObjects.get(aCountry);
        if(image == null)
        {
            image = GetImageIcon(path);
            mImageObjects.put(aCountry, image);
        }
        
        return image;
    }
    
    public String GetEncoding()
    {
        return ENCODING;
    }
    
    public int ExtractResultsFromPage(String aPage, String aSEName)
            throws Exception
    {
        // Takes the text after "Inlinks" in a strong tag, runs it through GetSearchResults and
        // parses it as decimal. With no match the method returns 0; text that cannot be parsed
        // makes parseInt throw NumberFormatException to the caller.
        Matcher matcher = mNoResultsPattern.matcher(aPage);
        String noResults = new String("");
        
        boolean found = false;
        if(matcher.find())
        {
            noResults = matcher.group(1);
            found = true;
        }
        noResults = GetSearchResults(noResults);
        
        if (found)
            return Integer.parseInt(noResults, 10);
        else return 0;
    }
    
    public ArrayList GetSubSearchEngineList()
    {
        // Built once from the keys of the static image table and then shared by all instances;
        // with the single key set in the constructor, it holds just "Yahoo Domain Search".
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            
            for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();)
                mSubSearchEngineList.add(e.nextElement());
        }
        
        return mSubSearchEngineList;
    }
    
    public String GetDisplayName(String aSearchEngineName)
    {
        return aSearchEngineName;
    }
    
    /**
     * Starts as the domain-search next-link pattern and is overwritten by the query builders, so
     * every instance sees the last assignment.
     */
    private static Pattern mNextRegExPattern = Pattern.compile(
            "<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Has no initial value; it is set only by InitPatterns or one of the query builders.
     */
    private static Pattern mRegExPattern;
    
    /**
     * Group 1 is the inlink count text read by ExtractResultsFromPage.
     */
    private static Pattern mNoResultsPattern = Pattern.compile("<strong>Inlinks\\s*(.*?)</strong>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    
    private static final String ENCODING = "UTF-8";
    private static final String YAHOO_IMAGE_PATH = "com/evdevel/linkmanager/searchengine/yahoo.gif";
    private static ImageIcon mImage;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;
    
    /**
     * Static cache built lazily by GetSubSearchEngineList.
     */
    private static ArrayList mSubSearchEngineList;
    /**
     * Per-instance caches filled on first request by GetQueryParameters, GetCountries and
     * GetLanguages.
     */
    private HashMap              mSEParameters;
    private ArrayList            mCountries;
    private ArrayList            mLanguages;     
    private static final String kDomainSearch = "Yahoo Domain Search";
    
    public String GetDisplayCountryString(String aCountry){
        return  GetDisplayCountryStringSE(aCountry);
    }
    
    public String GetDisplayLanguageString(String aLanguage){
        return GetDisplayLanguageStringSE(aLanguage);
    }
    /**
     * This overload builds nothing and returns null.
     */
    public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry, Object aParameters)
    {
        return null;
    }
    
    
    /**
     * This is mainly for Searching in Targets
     * */
    public URL GetSearchTargetQuery(String aDomain) throws MalformedURLException{
         mRegExPattern = Pattern.compile("<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*" + 
        		 "\\s*href=\"http://(?:\\S+[*][*])*(.*?)\"\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        
        return new URL ("http://search.yahoo.com/search?p=site%3A" + aDomain);
    }
    /**
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQuery(java.lang.String, java.lang.String, java.util.HashMap,  int)
     */
    public URL GetQuery(String aQuery, String aSE, HashMap aParameters, int aPage) throws MalformedURLException
    {
        // result links, skipping redirect/tracking prefixes
        mRegExPattern = Pattern.compile(
                "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|<h3><a\\s+class=\"yschttl\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")" +
        		"(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*))*" +
                "(?:\\S+/[*])*(.*?)(?:\"|&|%253|%26y)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        mNextRegExPattern = Pattern.compile("<a\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                 
        String lQuery= null;
        
        try
        {
            // If encoding failed, lQuery would stay null, but UTF-8 is supported on every Java
            // platform, so the empty catch is not reached in practice.
            lQuery = URLEncoder.encode(aQuery, ENCODING);
        }
        catch(UnsupportedEncodingException e)
        {
        
        }
        
        StringBuffer url = new StringBuffer("");
        url.append("http://search.yahoo.com/search?_adv_prop=web");

        // the query
        if (aPage == 0)
        {
            // The parameters are keyed by index, as GetParameterDescription lists them: 0 is the
            // match mode, 1 is where the text must appear, 2 is the from-domain, 3 is
            // not-linking-to and 4 is to-domain. They are read only when building the first page.
            SEParameter usingParam = (SEParameter)aParameters.get(ZERO);
            SEParameter textInParam = (SEParameter)aParameters.get(ONE);
            SEParameter fromDomainParam = (SEParameter)aParameters.get(TWO);
            SEParameter notLinkingToParam = (SEParameter)aParameters.get(THREE);
            SEParameter toDomainParam = (SEParameter)aParameters.get(FOUR);
            // Each space-separated domain becomes an encoded exclusion term appended to the
            // encoded query. For example, "cars" with "a.com b.com" becomes
            // "cars+-linkdomain%3Aa.com+-linkdomain%3Ab.com".
            if (notLinkingToParam != null && notLinkingToParam.GetParamText().trim().length() > 0)
            {   
                StringBuffer notLinking = new StringBuffer();
                ArrayList domains = GetDomains(notLinkingToParam.GetParamText().trim());
                for (int i = 0; i < domains.size(); i++)
                {
                    String domain = (String)domains.get(i);
                    String notLink = new StringBuffer().append(" -linkdomain:").append(domain).toString();
                    try
                    {
                        String enc = URLEncoder.encode(notLink, ENCODING);
                        notLinking.append(enc);
                    }
                    catch(UnsupportedEncodingException e)
                    {}
                }
                lQuery = new StringBuffer().append(lQuery).append(notLinking.toString()).toString();
            }
            // Works like the exclusion block, but adds required linkdomain terms. For example,
            // "x.org" appends "+linkdomain%3Ax.org".
            if(toDomainParam != null && toDomainParam.GetParamText().trim().length() > 0){
                
               StringBuffer linking = new StringBuffer();
               ArrayList domains = GetDomains( toDomainParam.GetParamText().trim());
               for(int i=0;i < domains.size(); i++){
                   String domain = (String)domains.get(i);
                   String link = new StringBuffer().append(" linkdomain:").append(domain).toString();
                   try
                   {
                       String enc = URLEncoder.encode(link, ENCODING);
                       linking.append(enc);
                   }
                   catch(UnsupportedEncodingException e)
                   {}
               }
               
               lQuery = new StringBuffer().append(lQuery).append(linking.toString()).toString();
            }
            // usingParam and textInParam are dereferenced without a null check, so on page 0 the
            // map must hold entries for indexes 0 and 1, or a NullPointerException is thrown.
            url.append(GetSearchInKeyText(usingParam.GetSelectedIndex(), textInParam.GetSelectedIndex(), lQuery));
            
            if(fromDomainParam != null && fromDomainParam.GetParamText().trim().length() > 0){
                // The from-domain text is trimmed and URL encoded.
                try
                {
                    // Restricts the results to the given domain through the vs parameter.
                    url.append(new StringBuffer().append("&vs=").append(URLEncoder.encode(fromDomainParam.GetParamText().trim(), ENCODING)).toString());
                }
                catch(UnsupportedEncodingException e)
                {}
            }
            
            // language search
            SELangCountryParam lang = (SELangCountryParam)aParameters.get(LANG_SEARCH);
            // Nothing is added when web search is selected. Otherwise a country gives, for
            // example, "de" → "&vc=countryDE", and a language gives "&vl=lang_" followed by the
            // code.
            if(lang != null && !lang.GetWebSearch())
            {
                if(lang.GetSearchInCountry())
                    url.append(new StringBuffer().append("&vc=country").append(lang.GetSearchCountry().toUpperCase()).toString());
                else
                    url.append(new StringBuffer().append("&vl=lang_").append(lang.GetSearchLanguage()).toString());
            }
        }
        
        String urlString = url.toString().replaceFirst("%3A//", "://");
        
        return new URL(urlString);
    }
    
    
    
    /**
     * Maps the match-mode index to the field name and the location index to its value. For
     * example, aParam=2, aIndex=1 and query "cars" give "&vp=cars&vp_vt=title"; an unlisted index
     * leaves its part null, which StringBuffer appends as the text "null".
     */
    private String GetSearchInKeyText(int aParam, int aIndex, String query) {
        String inPart = null;
        switch(aIndex)
        {
        case 0:
            inPart = "any";
            break;
        case 1:
            inPart = "title";
            break;
        case 2:
            inPart = "url";
            break;
        }
        String param = null;
        switch(aParam)
        {
        case 0:
            param = "va";
            break;
        case 1:
            param = "vo";
            break;
        case 2:
            param = "vp";
            break;
        case 3:
            param = "ve";
            break;
        
        }
        
        return new StringBuffer().append("&").append(param).append("=").append(query).append("&").append(param).append("_vt=").append(inPart).toString();
    }

    /**
     * Built once per instance on first request; the engine name argument is ignored.
     */
    public HashMap GetQueryParameters(String aSearchEngineName) {
        if(mSEParameters == null)
            BuildSEParameters();
        
        return mSEParameters;
    }

    /**
     * Returns localized labels from the resource bundle for indexes 0 to 4, and null for any other
     * index.
     */
    public String GetParameterDescription(String aSearchEngineName,
            int aParameterIndex) {
        switch(aParameterIndex)
        {
        case 0:
            return Message.Arg(GetResourceBundle(), "search.using");
        case 1:
            return Message.Arg(GetResourceBundle(), "search.text.in");
        case 2:
            return Message.Arg(GetResourceBundle(), "from.domain");
        case 3:
            return Message.Arg(GetResourceBundle(), "not.linking.to");
        case 4:
            return Message.Arg(GetResourceBundle(), "to.domain");
            default:
                return null;
        }
    }

    /**
     * Only parameters 0 and 1 have value labels (four and three of them). An unlisted value falls
     * through the switch cases to the default and yields null.
     */
    public String GetValueDescription(String aSearchEngineName, int aParameterIndex, int aValueIndex) {
        switch(aParameterIndex)
        {
            case 0: 
                switch(aValueIndex){
                case 0:
                    return Message.Arg(GetResourceBundle(), "all.words");
                case 1:
                    return Message.Arg(GetResourceBundle(), "any.word");
                case 2:
                    return Message.Arg(GetResourceBundle(), "exact.phrase");
                case 3:
                    return Message.Arg(GetResourceBundle(), "none.of.words");
                }
                
            case 1:
                
                switch(aValueIndex){
                case 0:
                    return Message.Arg(GetResourceBundle(), "text.anywhere");
                case 1:
                    return Message.Arg(GetResourceBundle(), "text.in.title");
                case 2:
                    return Message.Arg(GetResourceBundle(), "text.in.url");
                
                }
            default:
                return null;
        }
        
      }

    /**
     * Returns 5, which is the number of parameter indexes 0 to 4 handled by the describing
     * methods, not the highest index.
     */
    public int GetMaxParameterIndex() {
        return 5;
    }

    /**
     * Indexes 0 and 1 share one type pair and indexes 2 to 4 share another, the same split
     * GetQuery makes between selected-index parameters and free-text parameters.
     */
    public int[] GetParameterType(int aParameterIndex) {
        switch(aParameterIndex)
        {
        case 0:
            return new int[] {0 , 1};
        case 1:
            return new int[] {0 , 1};
        case 2:
            return new int[] {0 , 2};
        case 3:
            return new int[] {0 , 2};
        case 4:
            return new int[] {0 , 2};
            default:
                return null;
        }
    }

    /**
     * Parameter 0 gets four value indexes and parameter 1 gets three, matching the value labels;
     * parameter 2 gets an empty list, and parameters 3 and 4 get no entry.
     */
    public void BuildSEParameters() {
        mSEParameters = new HashMap();
        ArrayList values = new ArrayList();
        values.add(ZERO);
        values.add(ONE);
        values.add(TWO);
        values.add(THREE);
        mSEParameters.put(ZERO, values);
        
        values = new ArrayList();
        values.add(ZERO);
        values.add(ONE);
        values.add(TWO);
        mSEParameters.put(ONE, values);
        
        mSEParameters.put(TWO, new ArrayList());
    }

    /**
     * Filled on first call and then returned as the same list; the order added is the order
     * callers see.
     */
    public ArrayList GetCountries() {
        if(mCountries != null)
            return mCountries;
        
        mCountries = new ArrayList();
        
        mCountries.add("ar");
        mCountries.add("au");
        mCountries.add("at");
        mCountries.add("be");
        mCountries.add("br");
        mCountries.add("ca");
        mCountries.add("dk");
        mCountries.add("cn");
        mCountries.add("fi");
        mCountries.add("fr");
        mCountries.add("de");
        mCountries.add("in");
        mCountries.add("it");
        mCountries.add("jp");
        mCountries.add("kr");
        mCountries.add("mx");
        mCountries.add("nl");
        mCountries.add("no");
        mCountries.add("pl");
        mCountries.add("ru");
        mCountries.add("es");
        mCountries.add("se");
        mCountries.add("ch");
        mCountries.add("tw");
        mCountries.add("uk");
        mCountries.add("us");
    
        return mCountries;
    }

    /**
     * Cached the same way as the country list.
     */
    public ArrayList GetLanguages() {
        if(mLanguages != null)
            return mLanguages;
        
        mLanguages = new ArrayList();
        
        mLanguages.add("zh-CN");
        mLanguages.add("zh-TW");
        mLanguages.add("da");
        mLanguages.add("nl");
        mLanguages.add("en");
        mLanguages.add("fi");
        mLanguages.add("fr");
        mLanguages.add("de");
        mLanguages.add("el");
        mLanguages.add("iw");
        mLanguages.add("hu");
        mLanguages.add("it");
        mLanguages.add("ja");
        mLanguages.add("ko");
        mLanguages.add("lv");
        mLanguages.add("lt");
        mLanguages.add("no");
        mLanguages.add("pl");
        mLanguages.add("pt");
        mLanguages.add("ro");
        mLanguages.add("ru");
        mLanguages.add("es");
        mLanguages.add("sv");
        mLanguages.add("tr");
        mLanguages.add("sl");
        
        return mLanguages;
    }
    
    public int GetParentId()
    {
        // Derived from the hash of "Yahoo"; String.hashCode is defined by its characters, so the
        // id is the same on every run.
        return "Yahoo".hashCode();
    }
    
    /**
     * Splits only on spaces and drops empty tokens. For example, "a.com  b.com" gives [a.com,
     * b.com]; trim also strips tabs at the ends of a token.
     */
    private ArrayList GetDomains(String aInput){
        ArrayList list = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(aInput, " ");
        while(tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken().trim();
            if(token.length() > 0)
                list.add(token);
        }
        
        return list;
    }
    
}
