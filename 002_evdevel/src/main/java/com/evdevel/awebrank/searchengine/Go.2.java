package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Implements the ISearchEngine, ISearchEngine2, ISearchEngineResults,
 * ISearchEnginePageN, ISearchEngineParser and ISubmitter interfaces and exposes the Go search
 * engine.
 */
public class Go extends SearchEngine implements ISearchEngine, ISearchEngine2,
        ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser,
        ISubmitter {
	
	/**
	 * Constant, declares the default number of maximum result per page.
	 */
    private final static int kDefaultResultsPerPage = 10;

    /**
     * Constant, declares the name of the search engine (neccessity: ISearchEngine)
     */    
    private final static String kName = " Go";
    
    /**
     * Constant, declares the path component of the path of the search engine icon.
     */    
    private final static String kImagePath = "com/evdevel/awebrank/searchengine/go.gif";
    
    /**
     * Constant, declares the regular expression to be used by this engine.
     */    
	private final static String kRegEx = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"" +
	"|<h3><a\\s+class=\"yschttl\"\\s+href=\"" +
	"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"" +
	"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")" + 
	"(?:\\S*http(?:[:]//|%3a)"+ 
	"\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|mediaplex)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|" +
	"%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%252526mpro%25253d))*" +
	"(?:\\S+/[*])*(.*?)" +
	"(?:\"|&|%253|%26y)";

    /**
     * constant regular expression object to be compiled from kRegEx once. 
     */
	private static Pattern mRegEx;
	
    /**
     * Constant, declares the  regular expression used to get the next results page.
     */    
	private final static String kNextRegEx = "<a\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*" + 
	"(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)" +
	"(?:\"|')\\s*>";
	
    /**
     * constant regular expression object to be compiled from kNextRegEx once. 
     */
	private static Pattern mNextRegEx;
	
    /**
     * Constant, declares the regular expression used to take the "Search results for..." string from the results page.
     */    
	private final static String kNoResultsRegEx = "<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)\\s+for\\s+<strong>";

    /**
     * constant regular expression object to be compiled from kNoResultsRegEx once. 
     */
	private static Pattern mNoResultsRegEx;
	
    /**
     * Constant, declares the URL of the search engine.
     */    
	private static final String kSEURL = "http://search.yahoo.com/search?";
	
    /**
     * Default constructor.
     * 
     * Registers the Go sub search engine with its properties and image path.
     */
    public Go()
    {
        // Registers a single sub engine named "Go"; GetSubSearchEngineList, GetImageName and the
        // property getters all look it up by this exact name.
        AddSubSearchEngine("Go", kImagePath, "en", "us", false, false, "gen");
    }

	/**
	 * Returns the search engine's display name.
	 * 
	 * @return String The search engine's display name.
	 */
    public String GetDisplayName(String aSearchEngine) {
        return "Go";
    }
        
    /**
     * Gets the search engine's category.
     * 
     * @param aSearchEngine The search engine.
     * @return Category The search engine's category.
     */
    public String GetCategory(String aSearchEngine) {
    	// The cast assumes the name was registered through AddSubSearchEngine; an unregistered
    	// name gives a null lookup and this call then throws a NullPointerException.
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
    	return prop.getCategory();
    }

    /**
     * Gets the search engine's language.
     * @param aSearchEngine The search engine.
     * @return Language The search engine's language.
     */
    public String[] GetLanguage(String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }
    
    /**
     * Gets the search engine's country.
     * @param aSearchEngine The search engine.
     * @return Country The search engine's country.
     */
    public String[] GetCountry(String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }
    
    /**
     * Returns if a country specific search is available.
     * @param aSearchEngine The search engine.
     * @return true if a country specific search is available.
     */
    public boolean GetSearchInCountry(String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }
     
    /**
     * Returns if a language specific search is available.
     * @param aSearchEngine The search engine.
     * @return true if a language specific search is available.
     */
    public boolean GetSearchInLanguage(String aSearchEngine) {
    	SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }

    /**
     * Builds the list once from the registered image path keys and caches it, so engines
     * registered after the first call are not included.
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

	/**
     * Builds the URL the search engine should be queried with for the given page.
     * @param aQuery The query.
     * @param aPageNumber The page number; values below 1 are treated as 1.
     * @return The query URL.
     */
    public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
    	// Page numbers are 1-based; zero or negative requests fall back to the first page.
    	int page = aPageNumber;

    	if (page <= 0) {
    		page = 1;
    	}

    	// Passing 0 always builds the first-page URL from the query text, never from the next-page
    	// link stored by the last parse.
    	URL url = GetQueryURL(aQuery, 0, aCountry);

    	if (url == null) {
    		return null;
    	}

		String str = url.toString();
		// The start offset is zero-based and moves in steps of kDefaultResultsPerPage, so page 1
		// gives start=0 and page 3 gives start=20.
		str += "&start=" + (page - 1) * kDefaultResultsPerPage;
		return new URL(str);

    }

    /**
     * Estimates which page number will contain the result in the given position.
     * @param aPosition the position as a number.
     * @return the estimation of the page number.
     */
    public int GetPageAproximationForPosition(int aPosition) {
    	// Uses the same ten results per page as the start offset above, so the page estimate and
    	// the URL built for that page stay in step.
    	return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }
    
    /**
     * Builds the URL the search engine should be queried with.
     * @param aQuery The query.
     * @return The query URL.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
    	// The query is encoded as UTF-8 to match GetEncoding; a null query name makes this throw
    	// before any URL is built.
    	String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
    	String url = kSEURL;

    	if (aPageNumber == 0) {
    		url += "p=" + query;
    	}
    	else {
    		// Any nonzero page number reuses the next-page URL saved by ExtractURLsFromPage, so
    		// the page number itself is ignored; before any page has been parsed this value may
    		// not be set.
    		url = mNextPageURL;
    	}

		return new URL(url);
    }
    
    /**
     * Extracts the total results for the given query from the given result page. 
     * @param aPage The result page held in a String.
     * @return The number of total results as a String
     * @throws Exception, if anything bad happens in the regular expression. 
     */
    public String ExtractResultsFromPage(String aPage, String aSEName)
			throws Exception {

    	// Takes the total from the "x - y of N for" info text; group 1 is the raw N, normalised by
    	// GetSearchResults.
    	Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);

        String noResults = null;
        if (matcher.find()) {
        	noResults = matcher.group(1);
        	noResults = GetSearchResults(noResults);
        	
        	return noResults;
        }
        
        // A page without the info text counts as zero results rather than as an error.
        return "0";
	}

	/**
	 * Order matters: results are collected first, then the next link is stored for GetQueryURL,
	 * and the last-page test uses both the updated result count and that link.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLsFromPage(aPage, aResult, aSEName);
        mNextPageURL = GetNext(aPage, aSEName);
    	return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
    }

    /**
     * Extracts the url string to the next result page from the given result page.
     *
     * @param aPage The result page held in a String.
     * @return The URL to the next result page as a String
     * @throws Exception - if anything bad happens in the regular expression. 
     */
    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
    	// The next link may come back percent-encoded, for example "http%3A//..."; only then is it
    	// decoded.
    	String next = LastPage(aPage, GetNextRegExPattern());
    	
    	if (next != null && (next.startsWith("http%3A") || next.startsWith("http%3a"))) {
    		
    		// A link with an encoded "?" is fully URL-decoded; otherwise only the scheme colon is
    		// restored, leaving the remaining escapes as they are.
    		if (next.indexOf("%3f") != -1 || next.indexOf("%3F") != -1) {
    			next = URLDecoder.decode(next, "UTF-8");
    		}
    		else {
    			next = next.replaceFirst("%3A", ":"); 
    			next = next.replaceFirst("%3a", ":");
    		}    			
    		
    		// Runs of whitespace become "+" so the stored link can still be parsed by new URL in
    		// GetQueryURL.
    		next = next.replaceAll("\\s+", "+");
    	}
    	return next;
    }

    /**
     * Extracts the adress from the given result page.
     * 
     * @param aPage The result page to look in.
     * @param aResult the list the results are added to.
     * @throws Exception - if anything bad happens in the regular expression. 
     */
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
       	GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");                        
    }

    /**
     * Returns if the next page url provided is the last or there are no more results.
     * 
     * @param aResultSize the size of the results for this search engine.
     * @param aNextPageURL the next url.
     * @return true if it's the last result page, false otherwise.
     * @throws Exception when there is an error
     */
    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
    	// Go ignores aNewResults and decides only from the result count and whether a next link
    	// exists.
    	return IsLastPage(aResultSize, aNextPageURL);
    }
    
    /**
     * Returns the name of this search engine, (ISearchEngine), which is declared in kName.
     * @return	The name of this search engine.
     */
    public String GetName() {
        return Go.kName;
    }

    /**
     * Returns the image of this search engine, (ISearchEngine), loaded on first use
     * from the file kImagePath and cached.
     *
     * @return	The image of this search engine.
     */
    public ImageIcon GetImage(String aCountry) {
    	// A null country shares one cached icon; each named country caches its own copy of the
    	// same image file.
    	if (aCountry == null) {
    		if (mImage == null) {
    			mImage = GetImageIcon(kImagePath);
    		}

    		return mImage;
    	}

    	ImageIcon image = mImageObjects.get(aCountry);
    	if (image == null) {
    		image = GetImageIcon(kImagePath);
    		mImageObjects.put(aCountry, image);
    	}

    	return image;
    }

    /**
     * Returns the type of encoding on the page that should be used
     * 
     * @return The encoding on the page.
     */
    public String GetEncoding() {
    	return "UTF-8";
    }

    /**
     * Returns the image path registered for the given sub search engine.
     */
    public String GetImageName(String aSearchEngine) {
        return mImagePaths.get(aSearchEngine);
    }

    /**
     * Gets the Submission url for the current submission engine.
     */
    public String GetSubmissionURL(String aSubSearchEngineName) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    /**
     * Gets the Group name of the parent of the current submission engine.
     * @return Null if the parent is the engine itself, otherwise
     * the parent's name, if it has one.
     */
    public String GetGroupParent(String aSubSearchEngineName) {
    	// Only the name "Google" counts as its own group parent; every other name, including "Go",
    	// is grouped under "Google".
    	if (aSubSearchEngineName.equals("Google")) {
    		return null;
    	}
    	else {
    		return "Google";
    	}
    }

    /**
     * Returns the about information regarding the description of the search engine.
     */
    public String GetDescriptionURL(String aSearchEngineName) {
        return "go.html";
    }

    /**
     * Returns the about information regarding the small and large image of the search engine.
     */
    public String GetImageURL(String aSearchEngineName) {
        return "go.gif";
    }    
    
    /**
     * Each pattern is compiled lazily into a static field shared by all instances; compilation is
     * not synchronized, so concurrent first calls may each compile one, with the last one kept.
     */
    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
        	// DOTALL lets the lazy groups span line breaks, and CASE_INSENSITIVE accepts the
        	// markup in any letter case.
        	mRegEx = Pattern.compile(Go.kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }

        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
    	if (Go.mNextRegEx == null) {
    		Go.mNextRegEx = Pattern.compile(Go.kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}

    	return Go.mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
    	if (mNoResultsRegEx == null) {
    		mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}

    	return mNoResultsRegEx;
    }
}
