/*
 * Adapts the Ya.com search site to the ranking framework: it registers two sub-engines, builds
 * query URLs and scrapes result pages with three regular expressions compiled on first use. The
 * first page's URL is built from the query, but later pages reuse the "next" link that
 * ExtractURLsFromPage stores in mNextPageURL, so GetQueryURL with a nonzero page number depends on
 * an earlier ExtractURLsFromPage call. Result counts come from the "aprox." figure on the page,
 * and result links come from the destinations inside redirect links. The compiled patterns live in
 * static fields shared by every instance.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Ya extends SearchEngine implements
    ISearchEngine,
    ISearchEngine2,
    ISearchEngineResults,
    ISearchEnginePageN,
    ISearchEngineParser{
    
    /**
     * Page size assumed when turning a page number into a www_start offset and when estimating
     * which page holds a given position.
     */
    private final static int kDefaultResultsPerPage=10;
    private final static String kName = "Ya.com Engines";
    private final static String kSEURL = "http://buscar.ya.com"; 
    
    
    /**
     * Group 1 captures the value after "dest=" up to the first "&amp", so each hit is the
     * destination carried inside a redirect link, not the link itself.
     */
    private static final String kRegEx = 
            "<div\\s+class=\"nummer\">\\d+[.].*?class=\"Stil15\"\\s+href=\".*?dest=(.*?)&amp[^>]*\">";       
    private static final String kYacomes = "Ya.com.es";
    private static final String kYacom = "Ya.com";
    private static Pattern mRegExPattern = null;
    /**
     * Group 1 captures the href of the link whose text starts with "Siguiente"; the href may not
     * contain '<', which keeps the match inside a single tag.
     */
    private static final String kNextRegEx = "<html.*?href=\"([^<]*?)\">Siguiente";
    private static Pattern mNextRegExPattern = null;
    /**
     * Group 1 captures the text in the strong element after "de aprox.&nbsp", which
     * ExtractResultsFromPage hands to GetSearchResults.
     */
    private static final String kNoResultsRegEx = "de\\s+aprox[.]&nbsp<strong>(.*?)</strong></SPAN>resultados";
    private static  Pattern kNoResultsRegExPattern = null;
    
    /**
     * Both sub-engines are registered with Spanish as language and country, with both
     * search-restriction flags false and the kGen category; each gets its own icon path.
     */
    public Ya(){
        super();
        AddSubSearchEngine(kYacom, "com/evdevel/awebrank/searchengine/ya.gif", "es", "es", 
                false, false, SearchEngine.kGen);        
        
        AddSubSearchEngine(kYacomes, "com/evdevel/awebrank/searchengine/es.gif", "es", "es", 
                false, false, SearchEngine.kGen);
        
    }

    /**
     * Only Ya.com.es gets a localized suffix, built from the "country.es" resource entry, as in
     * "Ya (" + that text + ")"; every other name, Ya.com included, yields plain "Ya".
     */
    public String GetDisplayName(String subEngineName){
         if (subEngineName.equals(this.kYacomes)==true){
             ResourceBundle resource = GetResourceBundle();
             return (new StringBuffer())
                .append("Ya (")
                .append(resource.getString("country.es"))
                .append(")")
                .toString();
         }                
         
         return "Ya";
    }
    
    public String GetCategory(String subEngineName){
        return mProperties.get(subEngineName).getCategory();
    }
    public String[] GetLanguage(String subEngineName){
        return mProperties.get(subEngineName).getLanguage();
    }
    public String[] GetCountry(String subEngineName){
        return mProperties.get(subEngineName).getCountry();
    }
    public boolean GetSearchInCountry(String subEngineName){
        return mProperties.get(subEngineName).isSearchInCountry();
    }
    public boolean GetSearchInLanguage(String subEngineName){
        return mProperties.get(subEngineName).isSearchInLanguage();
    }
    
    /**
     * Built once, on the first call, from the keys of mImagePaths and then cached, so sub-engines
     * added to mImagePaths afterwards do not appear in the returned list.
     */
    public java.util.ArrayList GetSubSearchEngineList(){        
        if (mSubSearchEngineList == null){
            mSubSearchEngineList = new ArrayList();
            for(Enumeration e = mImagePaths.keys() ; e.hasMoreElements() ;) {
                mSubSearchEngineList.add(e.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    /**
     * Page 0 is passed so that GetQueryURL builds a fresh query and ignores mNextPageURL; an
     * offset is then appended, e.g. pno 3 gives www_start=(3-1)*10=20, while pno 1 or below
     * returns the first-page URL unchanged.
     */
    public URL GetQueryURLForPageN(Query theQuery, int pno, String subEngineName) throws MalformedURLException, UnsupportedEncodingException{
        URL result=  GetQueryURL(theQuery,0,subEngineName);
        if (result == null){
            return null;
        }
        
        if (pno <= 1)
            return result;
        
        String query = result.toString();
        query= (new StringBuffer())
            .append(query)
            .append("&www_start=")
            .append((pno-1)*this.kDefaultResultsPerPage)
            .toString();
        return new URL(query);
    }

    public int GetPageAproximationForPosition(int pos) {
        return this.GetPageAproximationForPosition(pos,kDefaultResultsPerPage);
    }
    
    /**
     * The query name is encoded in ISO-8859-1 to match GetEncoding. For page 0 the two sub-engines
     * differ only in the x/y values and in lang=primary versus lang=any.
     */
    public URL GetQueryURL(Query theQuery, int searchPageNo, String subEngine) 
        throws MalformedURLException, UnsupportedEncodingException {
                      
        String qn = URLEncoder.encode(theQuery.GetName(),"ISO-8859-1");        
        String query = this.kSEURL;
        if (searchPageNo == 0){
            
            if (subEngine.equals(this.kYacomes) == true){
                    query = (new StringBuffer())
                    .append(query)
                    .append("/fast-cgi/tsc?mandant=toi&portallanguage=es" +
                            "&userlanguage=es&device=html&context=all&iocr=yes" +
                            "&dia=tsc&hdr=0&q=")
                    .append(qn)
                    .append("&x=44&y=13&lang=primary")
                    .toString();
            }else{                   
                    query = (new StringBuffer())
                    .append(query)
                    .append("/fast-cgi/tsc?mandant=toi&portallanguage=es" +
                            "&userlanguage=es&device=html&context=all&iocr=yes" +
                            "&dia=tsc&hdr=0&q=")
                    .append(qn)
                    .append("&x=25&y=12&lang=any")
                    .toString();
            }
            
        } else {
            // Any nonzero page number appends the stored next link to the host, so that link must
            // be a path relative to buscar.ya.com.
            query=(new StringBuffer())
                .append(query)
                .append(this.mNextPageURL)
                .toString();                    
        }
        return new URL(query);        
    }

    /**
     * Returns "0" when the count pattern does not match; otherwise it returns whatever
     * GetSearchResults makes of the captured text.
     */
    public String ExtractResultsFromPage(String input, String subEngine) throws Exception {
        String result = null;
        boolean foundR = false;
        Pattern p = this.GetNoResultsRegExPattern();
        Matcher m = p.matcher(input);
        if (m.find()== true){
            String r= m.group(1);            
            foundR = true;
            result = this.GetSearchResults(r);
        }
        if (foundR == true) 
            return result;
        
        return "0";
    }
    
    /**
     * Fills result with destination URLs, then stores the next link for later GetQueryURL calls.
     */
    public boolean ExtractURLsFromPage(String page, 
        java.util.ArrayList result, String subEngine) throws Exception {
        
        this.GetURLs(result,page,this.GetRegExPattern(),
            this.GetEncoding());
        this.mNextPageURL = this.LastPage(
                page,
                this.GetNextRegExPattern());
        // An empty next link marks the last page, so true means there are no further pages.
        boolean lQ = mNextPageURL.length()==0;
        // A page that offers a next link but yields no matched results throws rather than
        // returning false with nothing collected.
        if (lQ == false && result.size()==0)
            throw new Exception("Empty result array.");
        
        return lQ;
    }
    
    public String GetName() {
        return kName;
    }
    /**
     * With a null subEngine a single icon is cached in mImage; otherwise one icon is cached per
     * sub-engine in mImageObjects. Both branches load ya.gif, so the map only saves reloading it.
     */
    public ImageIcon GetImage(String subEngine){
       if (subEngine == null){
           if (mImage == null)
                mImage= GetImageIcon("com/evdevel/awebrank/searchengine/ya.gif");
           return mImage;
       } else {
           ImageIcon img = this.mImageObjects.get(subEngine);
           if(img == null){
               img = GetImageIcon("com/evdevel/awebrank/searchengine/ya.gif");
               this.mImageObjects.put(subEngine, img);
           }
           return img;
       }
    }

    public String GetEncoding() {
        return "ISO-8859-1";
    }
    
    public String GetImageName(String subEngine) {    
        return this.mImagePaths.get(subEngine);
    }
    
    /**
     * Unlike ExtractURLsFromPage, this leaves mNextPageURL untouched; it prefixes the host through
     * GetNextWithPrefix, removes all whitespace from the link and returns "" when nothing is
     * found.
     */
    public String GetNext(String input, String subEngine) throws Exception 
    {
        String result = this.LastPage(input,this.GetNextRegExPattern());
        result= this.GetNextWithPrefix("http://buscar.ya.com",result);
        if (result == null || result.length() == 0)
            return "";
        
        result = result.replaceAll("\\s+","");
        return result;
    }
    /**
     * Same extraction as ExtractURLsFromPage, but without reading or updating the next-page link.
     */
    public void GetURLsFromPage(String input, ArrayList result, String subEngine) throws Exception 
    {
        this.GetURLs(result,input,this.GetRegExPattern(),
            this.GetEncoding());
    }
    
    /**
     * The sub-engine name and the error flag are ignored; the decision rests on the inherited
     * two-argument check.
     */
    public boolean IsLastPage(int count, String page, String subEngine,boolean error) throws Exception {
        return this.IsLastPage(count,page);
    }
    /**
     * DOTALL lets ".*?" run across line breaks in the HTML, and case-insensitive matching
     * tolerates upper-case tags; the other two patterns are compiled the same way.
     */
    private Pattern GetRegExPattern(){
        if (mRegExPattern == null){
            mRegExPattern = Pattern.compile(
                    this.kRegEx,
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegExPattern;
    }
    private Pattern GetNextRegExPattern(){
        if (this.mNextRegExPattern == null){
            this.mNextRegExPattern =
                Pattern.compile(
                        Ya.kNextRegEx,
                        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return this.mNextRegExPattern;
    }
    private Pattern GetNoResultsRegExPattern(){
        if(Ya.kNoResultsRegExPattern == null){
            Ya.kNoResultsRegExPattern =
                Pattern.compile(
                        Ya.kNoResultsRegEx,
                        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);           
        }
        return Ya.kNoResultsRegExPattern;
    }
   
   
}
