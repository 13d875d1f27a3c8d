package com.evdevel.linkmanager.searchengine;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is responsible for retrieving web pages from google maps
 * search engine.
 *
 * @see com.evdevel.linkmanager.searchengine.IGoogleMapsWebImporter 
 *
 */
public class GoogleMapsWebImporter implements IGoogleMapsWebImporter
{
    /**
     * Captures the listing text between a closing run of divs or a "noprint res" block and the
     * next "class=md" div. Every such region is scanned for elements.
     */
    private static final String kOmmitRegEx = "(?:</div></div></div></div>|<div\\s+class=\"noprint\\s+res\">)(.*?)<div\\s+class=md>"; //$NON-NLS-1$
    
    /**
     * Groups: 1 is the details link, 2 is the title, and 3 is the optional website link with any
     * local_url prefix removed. Because group 3 is optional and the pattern is anchored with \z,
     * it may come back null.
     */
    private static final String kExtractMapElements = new StringBuffer("<div\\s+class=one>.*?") //$NON-NLS-1$
        											.append("<div\\s+class=\"name\\s+lname\"><a\\s+href=(.*?)\\s+log=miw[^>]*?><span\\s+id=title\\s+class=\"fn org\"\\s+dir=ltr>(.*?)</span>") //$NON-NLS-1$
        											.append(".*?(?:</div><span\\s+class=\"f\\s+noprint\"><a\\s+class=f\\s+href=(?:/local_url\\?q=)*(.*?)(?:(?:\\s+|&amp;)[^>]*?)*>Website.*?)*\\z") //$NON-NLS-1$
        											.toString();
    
    private static final String kExtractDetailsWebPages = new StringBuffer("<span\\s+class=pp\\-sub\\-title><a") //$NON-NLS-1$
    												.append("\\s+href=(?:http://maps.google.com/local_url\\?q=)*(.*?)(?:&amp;dq=\\S+)*\\s+target=_blank dir=ltr>") //$NON-NLS-1$
    												.toString();
    /**
     * The greedy ".*" picks the last href that comes right before the "Next" marker on the page.
     */
    private static final String kExtractDetailsNext = "<html.*href=(.*?)><div\\s+id=nn></div>Next"; //$NON-NLS-1$
    
    
    private static final Pattern kOmmitPattern = Pattern.compile(kOmmitRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
    private static final Pattern kExtractMapElementsPattern = Pattern.compile(kExtractMapElements, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
    private static final Pattern kExtractDetailsWebPagesPattern = Pattern.compile(kExtractDetailsWebPages, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
    private static final Pattern kExtractDetailsNextPattern = Pattern.compile(kExtractDetailsNext, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
    
    /**
     * Retrieves a list of map elements read from the given page. Each
     * element is an Object[] holding the details page, the title and the
     * website URL.
     * 
     * @param aPageSource	the html source from the web page
     * @return				a list containing all map elemenets in the web page
     */
    public ArrayList GetMapQueryElements(String aPageSource)
    {
        ArrayList details = new ArrayList();
        
        Matcher matcherOmmit = kOmmitPattern.matcher(aPageSource);
        
        // Elements are added in page order, one Object[] of {details, title, website} each. The
        // website entry is null when group 3 did not match.
        while(matcherOmmit.find())
        {
            String groups = matcherOmmit.group(1);
            Matcher m = kExtractMapElementsPattern.matcher(groups);
            
            while(m.find())
            {
                String detailsPage = m.group(1);
                if (detailsPage != null)
                    detailsPage = detailsPage.replaceAll("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$
                String contact = m.group(2);
                String address = GetURL(m.group(3));
                
                Object[] item = {detailsPage, contact, address};
                details.add(item);
            }
        }
        
        return details;
    }
    
    /**
     * Retrives to URL of the web search in the loose coupled
     * format.
     * 
     * @param aWhat		key string
     */
    public String GetQueryURL(String aWhat)
    {
        String s = null;
        try 
        {
            s = java.net.URLEncoder.encode(aWhat, "utf-8");
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            s = aWhat;
        }
        
        // The fixed extra parameters ask for the text view of local results.
        return "http://maps.google.com/maps?hl=en&um=1&ie=UTF-8&q=" + s + "&fb=1&view=text&ei=xCOyStjIOIif_AaRw4DYDQ&sa=X&oi=local_group&ct=more-results&resnum=1";
    }
    
    
    /**
     * Returns the next web page with details based on the current page.
     * 
     * @param aPageSource	html source
     * @return				URL to the next page
     */
    public String GetWebPagesQueryURLNext(String aPageSource)
    {
        Matcher m = kExtractDetailsNextPattern.matcher(aPageSource);
        
        if(m.find())
        {
            String detailsPage = m.group(1);
            // The captured href is treated as a path on the maps host. Null means there is no next
            // page.
            return "http://maps.google.com" + detailsPage;
        }
        
        return null;
    }
    
    public String GetWebSitesURL(String aPath)
    {
        String u = "http://maps.google.com" + aPath + "&view=feature&mcsrc=web_references&num=10&start=0"; //$NON-NLS-1$
        return u;
    }
    
    /**
     * Gets all detailed web pages found in aPageSource
     * 
     * @param aPageSource	html code where to search
     * @return				a list of web pages
     */
    public ArrayList GetDetailWebsites(String aPageSource)
    {
        ArrayList details = new ArrayList();
        
        Matcher m = kExtractDetailsWebPagesPattern.matcher(aPageSource);
        
        while(m.find())
        {
            String detailsPage = GetURL(m.group(1));
            details.add(detailsPage);
        }
        
        return details;
    }


    /**
     * This method returns the time interval to give to the google
     * search engine between two google searches for a single key.
     * 
     * @return   interval time in ms
     */
    public long GetSleepTime()
    {
        // Ten seconds, i.e. 1000 ms times 10.
        return 1000 * 10;
    }   
    
    /**
     * Decodes and cleans up the given URL and adds an "http://" scheme
     * when none is present.
     * 
     * @param aPageURL		the URL as found in the page
     * @return				the normalized URL, or null for a null input
     */
    public String GetURL(String aPageURL)
    {
        if (aPageURL == null)
            return aPageURL;
        String url = Decode(aPageURL, "utf-8").trim();
        
        url = url.replaceAll("&amp;", "&");
        url = url.replaceAll(" /", "/");
        url = url.replaceAll("/ ", "/");
        url = url.replaceAll("\n", "");
        url = url.replaceAll("\\\\", "");
        url = url.replaceAll("%3A",":");
        
        if (!url.toLowerCase().matches("\\w+://.*"))
            url = "http://" + url; //$NON-NLS-1$

        return url;
    }
    
    public String Decode(String aText, String aEncoding){
        try
        {
            // Decoding happens only when the text has a '%' and no '?', and it repeats so that
            // nested encodings like "%2541" are fully unwrapped. If a round yields U+FFFD, the
            // text from before that round is returned. Decoder errors are swallowed, and whatever
            // was decoded so far is returned.
            int i = aText.indexOf( '%' );
            int j = aText.indexOf( '?' );
            if( i != -1 && j == -1 )
            {
                do{
					String decoded = URLDecoder.decode(aText, aEncoding);
					// look for unknown chars
					boolean bUnknownFound = false;
					for (int m=0; m < decoded.length(); m++){
						if (decoded.charAt(m) == '\uFFFD'){ //unknown char
							bUnknownFound = true;
							break; //the loop for
						}
					}
					if (bUnknownFound == true){
						return aText;
					}
                    aText = decoded;
                    i = aText.indexOf('%');
                    j = aText.indexOf('?');
                }while( i != -1 && j == -1 );
            }
        }
        catch( Exception exception ){}
        return aText;
    }
}
