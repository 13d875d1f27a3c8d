package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Google 
    extends SearchEngine
    implements ISearchEngine, 
        ISearchEngine2, ISearchEngineResults, ISearchEngine3, ISearchEnginePageN, 
        ISearchEngineParser, ISubmitter,
        ISearchEngine4, ISearchEngineWithLocalSettings, ISearchEngineBan {
    private static Hashtable mPrefixHash = null;
    private static Hashtable mRegExResults = null;    
        public void Init() {        
        InitCountryLanguage(mImagePaths, mProperties);        
    }
    
    /**
     * Splits a combined name into the engine name and a search option. When the name cannot be
     * split, it is used as is with option 0.
     */
    public URL GetQueryURL1(Query q, int npages, String name) 
        throws MalformedURLException,UnsupportedEncodingException 
    {    
        SENameOption opts = GetSearchEngineNameAndSearchOption(name);        
        return GetQueryURL(
                q, npages, (opts == null) ? name :opts.mSEName,
                (opts == null) ? 0 : opts.mOption, false);
    }    
    public URL GetQueryURLForPageN1(Query q, int npage, String url) 
        throws MalformedURLException,UnsupportedEncodingException 
    {         
        SENameOption opts = GetSearchEngineNameAndSearchOption(url);
         return GetQueryURLForPageN(
                q, npage, (opts == null) ? url :opts.mSEName,
                (opts == null) ? 0 : opts.mOption);        
    }       
    public String GetNext1(String content, String url ) throws Exception {
        return GetNext(content, GetSearchEngineName(url));
    }   
    /**
     * The arguments are swapped when passed on. ExtractResultsFromPage takes (content, url), so
     * the second parameter here is the one that is reduced to a name.
     */
    public String ExtractResultsFromPage1(String url, String content) throws Exception {
        return ExtractResultsFromPage(url, GetSearchEngineName(content));
    }   
    public void GetURLsFromPage1(String doc, ArrayList links, String name) throws Exception {
        GetURLsFromPage(doc, links, GetSearchEngineName(name));
    }
    
    /**
     * Returns the result count as text, or "0" when the count pattern does not match. The url
     * argument is reduced to a search engine name first, and that name selects the pattern.
     */
    public String ExtractResultsFromPage(String content, String url) throws Exception {        
        url = GetSearchEngineName(url);
        String result = "0";
	    Matcher m = GetHashRegExResults(url).matcher(content);
        if (m.find()) {
	        result = m.group(1);
	        result = GetSearchResults(result);
            // The Hungarian and Ukrainian result pages put "&nbsp;" inside the number. It is
            // stripped after GetSearchResults so callers get only the digits and separators.
            if (url.equals("Google.co.hu") || url.startsWith("Google.com.ua")) {          
                result = result.replaceAll("&nbsp;", "");
            }            
	        return result; 
	    }
  	    return result;
    }
    /**
     * Returns true when this page is the last one. Side effect: stores the next-page URL in
     * mNextPageURL, so it must run once per fetched page before that field is read.
     */
    public boolean ExtractURLsFromPage(String url, ArrayList list, String content) throws Exception {
        int elements = list.size();
        GetURLsFromPage(url, list, content);
        mNextPageURL = GetNext(url, content);
        int newElements = list.size();	  	
  	    return IsLastPage(newElements, mNextPageURL, content, elements != newElements);
  	}    
    /**
     * Returns the URL of the next result page, or null for Google.base. Most variants join the
     * matched link to their site prefix; the News and blog variants return the matched link as is.
     */
    public String GetNext(String content, String siteName) throws Exception {
        if (siteName.startsWith("Google.News")) {
            return LastPage(content, GetNextRegExPattern());            
        } else if (siteName.equals("Google.blog")) {
            return LastPage(content, GetNextRegExPattern());
        } else if (siteName.equals("Google.blog.de")) {
            return LastPage(content, GetNextRegExPattern());
        } else if (siteName.equals("Google.Accessible")) {
            String start = GetPrefixForCountry(siteName);
            String next = LastPage(content, GetNextRegExAccessiblePattern());
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.Mobile") || siteName.equals("Google.Mobile.Web")) {
            String next = LastPage(content, GetGoogleMobileNextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.startsWith("Google.Mobile.Uk") || siteName.startsWith("Google.Mobile.Uk.Web")) {
            String next = LastPage(content, GetGoogleMobileNextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.Mobile.Fr") || siteName.equals("Google.Mobile.Fr.Web")) {
            String next = LastPage(content, GetGoogleMobileFRNextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.Mobile.Es") || siteName.equals("Google.Mobile.Es.Web")) {
            String next = LastPage(content, GetGoogleMobileESNextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.Mobile.De") || siteName.equals("Google.Mobile.De.Web")) {
            String next = LastPage(content, GetGoogleMobileDENextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.Mobile.It") || siteName.equals("Google.Mobile.It.Web")) {
            String next = LastPage(content, GetGoogleMobileITNextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.Mobile.Jp") || siteName.equals("Google.Mobile.Jp.Web")) {
            String next = LastPage(content, GetGoogleMobileJPNextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.video")) {
            String next = LastPage(content, GetNextRegExGoogleVideoPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.base")) {
            return null;
        } else if (siteName.equals("Google.Scholar")) {
            String start = GetPrefixForCountry(siteName);
            String next = LastPage(content, GetNextRegExScholarPattern());
            return GetNextWithPrefix(start, next);
        } else {
             String start = GetPrefixForCountry(siteName);            
             String next = LastPage(content, GetNextRegExPattern());
            return GetNextWithPrefix(start, next);
        } 
    }

  	/**
  	 * Appends the URLs parsed from page source sCode to arl. siteName selects the pattern. Branch
  	 * order matters: startsWith checks such as "Google.AdWords" and "Google.News" must run before
  	 * the equality tests that follow them.
  	 */
  	public void GetURLsFromPage(String sCode, ArrayList arl, String siteName) throws Exception {
        boolean isPaidQuery = false;
        if (siteName.startsWith("Google.AdWords")) {
            isPaidQuery = true;
        }            
        // Sponsored result pages are scanned with two patterns that can match the same ad.
        // Duplicates are removed only in this branch, and only after both passes.
        if (isPaidQuery) {            
            if (siteName.equals("Google.AdWords.co.uk")) {                
                GetURLs(arl, sCode, GetRegExAdWordsPatternUK(), "UTF-8");
                GetURLs(arl, sCode, GetRegExAdWordsPatternUK2(), "UTF-8");
            } else if (siteName.equals("Google.AdWords.spanish")) {
                GetURLs(arl, sCode, GetRegExAdWordsUsaSpanishPattern(), "UTF-8");
                GetURLs(arl, sCode, GetRegExAdWordsPattern2(), "UTF-8");
            } else if (siteName.startsWith("Google.AdWords.local")) {
                GetURLsLocale(arl, sCode, GetRegExGoogleLocalAdwordsPattern(), "UTF-8");
            } else {                
                GetURLs(arl, sCode, GetRegExAdWordsPattern1(), "UTF-8");
                GetURLs(arl, sCode, GetRegExAdWordsPattern2(), "UTF-8");
            }
            RemoveDuplicateResults(arl);            
        } else if (siteName.startsWith("Google.News")) {
            GetURLs(arl, sCode, GetRegNewsExPattern(), "UTF-8");
        } else if (siteName.equals("Google.blog")) {
            GetURLs(arl, sCode, GetRegBlogExPattern(), "UTF-8");
        } else if (siteName.equals("Google.blog.de")) {
            GetURLs(arl, sCode, GetRegBlogExPatternDE(), "UTF-8");
        } else if (siteName.equals("Google.Mobile") || siteName.equals("Google.Mobile.Web") ||
            siteName.equals("Google.Mobile.Fr") || siteName.equals("Google.Mobile.Fr.Web") ||
            siteName.equals("Google.Mobile.Uk") || siteName.equals("Google.Mobile.Uk.Web") ||
            siteName.equals("Google.Mobile.Es") || siteName.equals("Google.Mobile.Es.Web") ||
            siteName.equals("Google.Mobile.De") || siteName.equals("Google.Mobile.De.Web") ||
            siteName.equals("Google.Mobile.It") || siteName.equals("Google.Mobile.It.Web")) {
            GetURLs(arl, sCode, GetGoogleMobileRegExPattern(), "UTF-8"); 
        } else if (siteName.equals("Google.Mobile.Jp") || siteName.equals("Google.Mobile.Jp.Web")) {
            // The Japanese mobile page is first narrowed to the part captured by group 1 of the
            // omit pattern. If that pattern does not match, the whole page is scanned.
            Matcher matcher = GetGoogleMobileJPOmitRegExPattern().matcher(sCode);            
            if (matcher.find()) {
                GetURLs(arl, matcher.group(1), GetGoogleMobileJPRegExPattern(), "UTF-8");
            } else {
                GetURLs(arl, sCode, GetGoogleMobileJPRegExPattern(), "UTF-8");
            }            
        } else if (siteName.equals("Google.base")) {
            GetURLs(arl, sCode, GetRegExGoogleBasePattern(), "UTF-8");         
        } else if (siteName.startsWith("Google.local")) {
            GetURLsLocale(arl, sCode, GetRegExGoogleLocalPattern(), "UTF-8");                        
        } else if (siteName.equals("Google.video")) {
            GetURLs(arl, sCode, GetRegExGoogleVideoPattern(), "UTF-8");
            // Video results are rewritten to point at video.google.com, so this must run after
            // GetURLs has filled the list.
            AddDomainToURL(arl);            
        } else if (siteName.equals("Google.Accessible") || siteName.equals("Google.Directory")) {
            GetURLs(arl, sCode, GetRegExGoogleAccessiblePattern(), "UTF-8");
        } else if (siteName.equals("Google.Scholar")) {
            GetURLs(arl, sCode, GetRegExGoogleScholarPattern(), "UTF-8");
        } else if (siteName.equals("Google.co.il")) {
            GetURLs(arl, sCode, GetRegExGoogleIsraelPattern(), "UTF-8");
        } else if (siteName.equals("Google.com.tw ") || siteName.equals("Google.com.tw") || 
                siteName.equals("Google.cn")) {
            GetURLs(arl, sCode, GetRegExGoogleTWPattern(), "UTF-8");
        }  else if (siteName.equals("Google.image")) {
            GetURLs(arl, sCode, GetRegExGoogleImagePattern(), "UTF-8");
        } else if (siteName.equals("Google.ru")) {          
           GetURLs(arl, sCode, GetRegExPattern(), "UTF-8");
        }      
        else if (siteName.equals("Google.is") || siteName.equals("Google.is.en")) {          
          GetURLs(arl, sCode, GetRegExGoogleISPattern(), "UTF-8");
        }
        else if (siteName.equals("Google.images.de") || siteName.equals("Google.images.es") ||
            siteName.equals("Google.images.jp")) {
          GetURLs(arl, sCode, GetRegExGoogleImageDEPattern(), "UTF-8");
        }
        else if (siteName.startsWith("Google.ng")) {
          GetURLs(arl, sCode, GetRegExPattern(), "UTF-8");
        } else if (siteName.startsWith("Google.lv")) {          
          GetURLs(arl, sCode, GetRegExGoogleLVPattern(), "UTF-8");
        } else {
            GetURLs(arl, sCode, GetRegExPattern(), "UTF-8");
        }
  	}
        
    private void AddDomainToURL(ArrayList list) {
        ArrayList rez = new ArrayList();
        Iterator it = list.iterator();
        
        while (it.hasNext()) {
            String tmpStr = (String)it.next();            
            String res = tmpStr.replaceFirst("http\\://", "http://video.google.com");            
            rez.add(res);
        }
        
        while (list.size() > 0) {
            list.remove(0);
        }
        
        list.addAll(rez);
    }

    /**
     * The content parameter actually carries the search engine name here, which is why it is
     * tested with startsWith against engine names.
     */
    public boolean IsLastPage(int iArr, String next, String content, boolean addedElements) throws Exception {
        boolean skipLastPage = false;        
        // Google.base has no next link (GetNext returns null for it), so only "no new URLs added"
        // can end the search. This check must come before next.length() is called.
        if (content.startsWith("Google.base")) {
            return !addedElements;
        }
        if (content.startsWith("Google.AdWords")) {
            skipLastPage = true;
        }        
  	    // An empty next link means there is no further page.
  	    boolean isLastPage =  (next.length() == 0); 
  	    // If a next page exists but the list is still empty, parsing failed rather than results
  	    // running out, so this throws. AdWords and local searches are exempt because they can
  	    // legitimately produce empty pages.
  	    if (!isLastPage && iArr == 0 && !skipLastPage && !content.startsWith("Google.local") && 
                !content.startsWith("Google.AdWords.local")) 
        {
          throw new Exception("Empty result array.");      
        }
        // AdWords pages ignore the next link; the search stops at the first page that adds no new
        // URLs.
        if (skipLastPage && !addedElements) {         
            isLastPage = true;
        }
        return isLastPage;
  	}
    
    /**
     * Drops repeated URLs while keeping the first occurrence and the original order. Bold tags are
     * removed first, so the same URL with and without highlighting counts as a duplicate. The
     * stored entries are the stripped strings.
     */
    private void RemoveDuplicateResults(ArrayList urlList) {        
        if (urlList == null) return;
        HashSet set = new HashSet();
        ArrayList tmpList = new ArrayList();        
        Iterator iterator = urlList.iterator();        
        while (iterator.hasNext()) {
            String str = (String)iterator.next();
            str = str.replaceAll("<b>", "");
            str = str.replaceAll("</b>", "");
            if (!set.contains(str)) {   
                tmpList.add(str);                
            }
            set.add(str);
        }        
        urlList.clear();
        urlList.addAll(tmpList);
    }
    
    public String GetName() {
        return "Google Engines";
    }
    
    /**
     * A null name returns the shared engine icon, loaded once. Otherwise icons are looked up by
     * name in mImagePaths and cached in mImageObjects after their first load.
     */
    public ImageIcon GetImage(String name) {
        if (name == null) {
            if (mImage == null) {
                mImage = GetImageIcon("com/evdevel/awebrank/searchengine/google.gif");
            }
            return mImage;
        }
        String path = (String)mImagePaths.get(name);
        ImageIcon imageI = (ImageIcon)mImageObjects.get(name);
        if (imageI == null) {
            imageI = GetImageIcon(path);
            mImageObjects.put(name, imageI);
        }
        return imageI;    
    }
    
    public String GetEncoding() {
        return "UTF-8";
    }
    
    private String GetPrefixForCountry(String country) {
	if (country.indexOf("Google") == -1) {
            return ("http://" + country).toLowerCase();
	}
	// AdWords names share the prefix of their organic site. For example, "Google.AdWords.co.uk" is
	// looked up as "Google.co.uk".
	if (country.indexOf("AdWords") != -1) {
            country = country.replaceAll("[.]AdWords", "");
	}	
	String prefix = (String)mPrefixHash.get(country);
	if (prefix == null) {
            prefix = "www." + country;
	}
	String site = "http://" + prefix;
	return site.toLowerCase();		
    }

  
    /**
     * Maps a country code to the pattern that extracts the result count. Several codes share the
     * same Pattern instance. Calling this again replaces the whole table.
     */
    private void InitHashRegEx() {

	mRegExResults = new Hashtable();
        
        // Result-count patterns keyed by country code
        Pattern noResultsPattern = GetNoResultsRegExPattern();
        mRegExResults.put("us", noResultsPattern);       
        mRegExResults.put("as", noResultsPattern);              
        mRegExResults.put("au", noResultsPattern);       
        mRegExResults.put("be", noResultsPattern);        
        mRegExResults.put("br", noResultsPattern);        
        mRegExResults.put("dk", noResultsPattern);                
        mRegExResults.put("ie", noResultsPattern);        
        mRegExResults.put("vg", noResultsPattern);        
        mRegExResults.put("bi", noResultsPattern);        
        mRegExResults.put("ca", noResultsPattern);        
        mRegExResults.put("cl", noResultsPattern);        
        mRegExResults.put("td", noResultsPattern);        
        mRegExResults.put("co", noResultsPattern);        
        mRegExResults.put("cr", noResultsPattern);        
        mRegExResults.put("dj", noResultsPattern);        
        mRegExResults.put("do", noResultsPattern);
        mRegExResults.put("fj", noResultsPattern);        
        mRegExResults.put("fr", noResultsPattern);        
        mRegExResults.put("gm", noResultsPattern);        
        mRegExResults.put("de", noResultsPattern);        
        mRegExResults.put("gr", noResultsPattern);        
        mRegExResults.put("gl", noResultsPattern);        
        mRegExResults.put("gg", noResultsPattern);        
        mRegExResults.put("hn", noResultsPattern);        
        mRegExResults.put("in", noResultsPattern);        
        mRegExResults.put("it", noResultsPattern);        
        mRegExResults.put("je", noResultsPattern);        
        mRegExResults.put("kz", noResultsPattern);        
        mRegExResults.put("ls", noResultsPattern);        
        mRegExResults.put("li", noResultsPattern);        
        mRegExResults.put("lu", noResultsPattern);        
        mRegExResults.put("mw", noResultsPattern);        
        mRegExResults.put("mt", noResultsPattern);        
        mRegExResults.put("mu", noResultsPattern);        
        mRegExResults.put("mx", noResultsPattern);       
        mRegExResults.put("fm", noResultsPattern);        
        mRegExResults.put("ms", noResultsPattern);        
        mRegExResults.put("nl", noResultsPattern);        
        mRegExResults.put("nz", noResultsPattern);        
        mRegExResults.put("ni", noResultsPattern);        
        mRegExResults.put("nf", noResultsPattern);        
        mRegExResults.put("at", noResultsPattern);
        mRegExResults.put("pk", noResultsPattern);        
        mRegExResults.put("pa", noResultsPattern);        
        mRegExResults.put("py", noResultsPattern);        
        mRegExResults.put("pe", noResultsPattern);        
        mRegExResults.put("ph", noResultsPattern);        
        mRegExResults.put("pn", noResultsPattern);             
        mRegExResults.put("pl", noResultsPattern);        
        mRegExResults.put("pt", noResultsPattern);        
        mRegExResults.put("pr", noResultsPattern);       
        mRegExResults.put("cg", noResultsPattern);        
        mRegExResults.put("ro", noResultsPattern);        
        mRegExResults.put("rw", noResultsPattern);        
        mRegExResults.put("sh", noResultsPattern);        
        mRegExResults.put("sm", noResultsPattern);        
        mRegExResults.put("sg", noResultsPattern);        
        mRegExResults.put("es", noResultsPattern);        
        mRegExResults.put("se", noResultsPattern);        
        mRegExResults.put("ch", noResultsPattern);             
        mRegExResults.put("th", noResultsPattern);        
        mRegExResults.put("uk", noResultsPattern);
        
        // The Ukrainian pattern is also used for "ly".
        Pattern noResultPatternUA = GetNoResultsRegExPatternUA();                 
        mRegExResults.put("ua", noResultPatternUA);
        mRegExResults.put("ae", GetNoResultsRegExPattern());        
        mRegExResults.put("uy", GetNoResultsRegExPattern());        
        mRegExResults.put("uz", GetNoResultsRegExPattern());        
        mRegExResults.put("ve", GetNoResultsRegExPattern());                       
            
        Pattern r = GetNoResultsRegExHUPattern();                 
        mRegExResults.put("hu", r);        
        r = GetNoResultsRegExLVPattern();                 
        mRegExResults.put("lv", r);        
        r = GetNoResultsRegExSIPattern();                 
        mRegExResults.put("si", r);        
    
        // jp, kr and np share one pattern instance; hk has its own.
        Pattern noResultPatternKR = GetNoResultsRegExKRPattern();                         
        mRegExResults.put("jp", noResultPatternKR);        
        mRegExResults.put("hk", GetNoResultsRegExHKPattern());        
        mRegExResults.put("kr", noResultPatternKR);        
        mRegExResults.put("np", noResultPatternKR);  
       
        r = GetNoResultsRegExTWPattern();                 
        mRegExResults.put("tw", r);
        
        r = GetNoResultsRegExTRPattern();                 
        mRegExResults.put("tr", r);
        
        r = GetNoResultsRegExBDPattern();                 
        mRegExResults.put("bd", r);
                 
        r = GetNoResultsRegExPatternIR();
        mRegExResults.put("ir", r);
        
        r = GetNoResultsRegExPatternFI();
        mRegExResults.put("fi", r);
               
       r = GetNoResultsRegExLTPattern();        
        mRegExResults.put("lt", r);
        
         r = GetNoResultsRegExPatternIL();            
        mRegExResults.put("il", r);    
         r = GetNoResultsRegExPatternSN();            
        mRegExResults.put("sn", r); 
        
        r = GetNoResultsRegExPatternUA(); 
        mRegExResults.put("ly", r); 
        
        // Bahrain and Egypt share one pattern.
        r = GetNoResultsRegExPatternBH(); 
        mRegExResults.put("bh", r); 
        mRegExResults.put("eg", r);
        
        mRegExResults.put("et", GetNoResultsRegExETPattern());        
    }
}
