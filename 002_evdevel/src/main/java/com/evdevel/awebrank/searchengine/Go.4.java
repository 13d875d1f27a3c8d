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

/**
 * <p>Esta clase establece el algoritmo propio de Go.</p>
 */

public class Go extends SearchEngine implements ISearchEngine,
ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISubmitter {



    private final static int kDefaultResultsPerPage = 10;

    private static final String kName = " Go";
    private static final String kEncoding = "UTF-8";    
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/go.gif";
    /**
     * Group 1 is the text inside each green span. The lazy .*? stops at the first closing span
     * tag.
     */
    private static final String kRegEx = "<span\\s+class=\"green\">(.*?)</span>";
    private static Pattern mRegEx ;
    /**
     * The greedy .* with DOTALL selects the last "Next" link after the result list. Group 1 is the
     * link target, and GetNext prefixes it with kSEURL.
     */
    private static final String kNextRegEx = "<ul\\s+id=\"resultpages\">.*<li>\\s*<a\\s+href=\"(.*?)\">Next</a>";
    private static Pattern mNextRegEx ;
    private static Pattern mUrlsResult;
    private static final String kSEURL = "http://search.go.com/search/";

    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList = null;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;
    private static Hashtable mProperties;

    /**
    * <p>Esta propiedad almacena la siguiente pagina a consultar.</p>
    */
    private String mNextPageURL;

    /**
     * <p>Creates a new instance of Go</p>
     */
    public Go() {
        // These tables are static, so every new instance replaces them for all instances.
        // mSubSearchEngineList is filled only once, from whatever mImagePaths held at that moment.
        mImagePaths= new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put("Go",kImagePath );
        mProperties= new Hashtable();
        String[] lang={"en"};
        String[] country={"us"};        
        mProperties.put("Go", new SearchEngineProperties(country,lang,"gen", false, false));
    }
        
    public String GetDisplayName(String name){        
        return "Go";
    }
    
    /**
     * Only "Go" is registered, so any other name makes get return null and the cast call throws
     * NullPointerException.
     */
    public String GetCategory(String name){
        return ((SearchEngineProperties)mProperties.get(name)).getCategory();
    }   
    
    public String[] GetLanguage(String name){
        return ((SearchEngineProperties)mProperties.get(name)).getLanguage();
    }
    
    public String[] GetCountry(String name){
        return ((SearchEngineProperties)mProperties.get(name)).getCountry();
    }
    
    public boolean GetSearchInCountry(String name){
        return ((SearchEngineProperties)mProperties.get(name)).isSearchInCountry();
    }
    
    public boolean GetSearchInLanguage(String name){
        return ((SearchEngineProperties)mProperties.get(name)).isSearchInLanguage();
    }
    
    public ArrayList GetSubSearchEngineList(){
        if (mSubSearchEngineList==null){
            mSubSearchEngineList= new ArrayList();
            Enumeration en= mImagePaths.keys();
            while (en.hasMoreElements())
                mSubSearchEngineList.add(en.nextElement());
        }
        return (mSubSearchEngineList);
    }
    
    public URL GetQueryURLForPageN(Query query, int pageNumber, String country) throws MalformedURLException, UnsupportedEncodingException{
        URL url;
        // Page 0 always builds a fresh first-page URL instead of reusing mNextPageURL. The offset
        // is then appended: page 3 gives start=(3-1)*10=20, and page 1 gives start=0.
        url= GetQueryURL(query, 0,country);
        if (url == null) return null;
        int start=(pageNumber-1)*10;
        String qs=url.toString();            
        qs+="&start=" + start;        
        return (new URL(qs));    
    }
    
    /**
     * <p>Returns the page approximation where is the result at the position i.</p>
     * @param i Position of the page which determines.
     * @return Approximation of the page where is the result at the position i.
     */
    public int GetPageAproximationForPosition(int i){
        return (GetPageAproximationForPosition(i, kDefaultResultsPerPage));
    }
    
    public URL GetQueryURL(Query query, int pageNo, String domain) throws MalformedURLException, UnsupportedEncodingException {
        String QueryNameEncoded;
        String strUrl=kSEURL;
        String qs = "";
        URL url;
        QueryNameEncoded = URLEncoder.encode(query.GetName(), kEncoding);
        if (pageNo == 0) {
            // Only the first page is built from the query. Any other page number reuses
            // mNextPageURL, so ExtractURLsFromPage must have parsed the previous page first.
            qs = "searchResults?type=go_search_home&searchType=1&adultFilter=clean&search=" + QueryNameEncoded;
            strUrl = strUrl + qs;            
        } else
            strUrl = mNextPageURL;
        
        // A null domain, or "go" in any case, keeps the host. replaceFirst reads "go.com" as a
        // regex, where the dot matches any character, and reads domain as a replacement string,
        // where '$' and '\' are special.
        if (domain!=null && domain.compareToIgnoreCase("go") != 0 )
            strUrl = strUrl.replaceFirst("go.com", domain);
        
        url = new URL(strUrl);
        return (url);
    }
    
    public boolean ExtractURLsFromPage(String Page, ArrayList urls, String Country)    throws Exception {

        // URLs are collected before the next link is stored. The last-page test needs both the
        // result count and the new next link.
        GetURLsFromPage(Page, urls, Country);
        // This overwrites the per-instance cursor, so one instance can follow only one query's
        // pages at a time.
        mNextPageURL= GetNext(Page, Country);
        return (IsLastPage(urls.size(), mNextPageURL, Country, false));
        
    }
    
    public String GetNext(String Page, String Country) throws Exception {
        Pattern p = GetNextRegExPattern();
        String NextPage = GetNextWithPrefix(kSEURL,LastPage(Page, p));
        return NextPage;
    }
    
    public void GetURLsFromPage(String Page, ArrayList urls, String Country) throws Exception {
        Pattern p;
        Matcher m;
        String strUrls;
        p= GetUrlFromPageResultPattern();
        m= p.matcher(Page);
        // When the "Web results for" header is found, only the text after it is scanned, so
        // matches elsewhere on the page are ignored. Without the header, the whole page is
        // scanned.
        if (m.find()){
            strUrls= m.group(1);
            GetURLs(urls, strUrls, GetRegExPattern(),kEncoding);
        }else
            GetURLs(urls, Page, GetRegExPattern(),kEncoding);
    }
    
    public boolean IsLastPage(int nbrURLs , String nextPage, String Country, boolean morePages) throws Exception {
        return (IsLastPage(nbrURLs, nextPage));
    }
    
    public String GetName() {
        return (kName);
    }


    public ImageIcon GetImage(String Name){
        if(Name == null)
        {
            if (mImage== null)
                mImage= GetImageIcon(kImagePath);
            return mImage;
        }
    
        // Each name gets its own cached icon, but every name loads the same image file. A null
        // name uses the separate mImage cache.
        ImageIcon img= (ImageIcon)mImageObjects.get(Name);
        if (img==null){
            img=GetImageIcon(kImagePath);
            mImageObjects.put(Name,img);
        }
        return img;
    }

    public String GetEncoding() {
        return kEncoding;
    }



    /**
    * <p>Retruns de Name of the image which individualizes this SE.</p>
    * @param Name  Nombre de la SE.
    * @return Nombre de la imagen correspondiente.
    */
    public String GetImageName(String Name){
        return ((String)mImagePaths.get(Name));    
    }
    
    /**
    * <p>Retruns the URL of the Search Engine to submit the site or null if it doesn't accept submission.</p>
    * @param SE  Nombre de la SE.
    * @return URL where the submission is done.
    */
    public String GetSubmissionURL(String SE){
        return "http://www.google.com/addurl/?continue=/addurl";        
    }

    /**
    * <p>Retruns the Parent name to wich this parameter belongs.</p>
    * @return Parente of this Se, or null if isn't a subSE.
    */
    public String GetGroupParent(String SE){
        // Any name other than "Google" reports "Google" as its parent. A null SE throws
        // NullPointerException.
        if (SE.equals("Google"))
            return null;
        else
            return "Google";
    }
    
    
    /**
    * <p>Retruns the URI where detailed information about this SE is.</p>
    * @param SE  Nombre de la SE.
    * @return URI where the info is located.
    */
    public String GetDescriptionURL(String SE){
        return "go.html";        
    }

    /**
    * <p>Retruns the Keyword which describes this SE, whose image will be displayed.</p>
    * @param SE  Nombre de la SE.
    * @return Keyword which describes this SE.
    */
    public String GetImageURL(String SE){
        return "go.gif";        
    }    

    private Pattern GetRegExPattern(){
        if (mRegEx==null)
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE |
                Pattern.DOTALL);
        return mRegEx;
    }

    private Pattern GetNextRegExPattern(){
        if (mNextRegEx==null)
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE |
                Pattern.DOTALL);
        return mNextRegEx;
    }

    private Pattern GetUrlFromPageResultPattern(){
        if (mUrlsResult==null)
            mUrlsResult = Pattern.compile("</div>Web results for <strong>(.*?)</html>", Pattern.CASE_INSENSITIVE |
                Pattern.DOTALL);
        return mUrlsResult;
    }
    
    
    
}
