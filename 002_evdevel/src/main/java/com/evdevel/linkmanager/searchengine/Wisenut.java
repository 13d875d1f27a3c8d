/*
 * Builds backlink queries for Wisenut and parses its result pages: GetQueryURL and GetQuery make
 * the request URL, GetURLsFromPage and GetNext pull result links and the next-page link out of the
 * returned HTML, and ExtractResultsFromPage reads the total hit count. The regex patterns and icon
 * caches are static, so every instance shares them. The advanced search offers one parameter with
 * three choices, built lazily by BuildSEParameters and read back through GetQueryParameters.
 * Parameter and value labels come from the resource bundle via Message.Arg.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Retrieves backlinks from Wisenut.com
 */
public class Wisenut extends SearchEngine implements ISearchEngine, ISearchKeyword {

    /**
     * Because the tables are static, each construction replaces them for all instances, dropping
     * any per-country icons cached so far; the only path registered is keyed by the trimmed name
     * "Wisenut".
     */
    public Wisenut() {
        super();
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put(GetName(), kImagePath);
    }

    public String GetNext(String aPage, String aSearchEngineName) throws Exception {
        // The link captured by kNextRegExPattern on the page is made absolute by prefixing the
        // host.
        return GetNextWithPrefix("http://www.wisenut.com", LastPage(aPage, kNextRegExPattern));
    }

    public void GetURLsFromPage(String aPage, ArrayList aResult, HashSet aResultSet, String aSEName) throws Exception {
        GetURLs(aResult, aResultSet, aPage, kRegExPattern, "UTF-8");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
        return IsLastPage(aResultSize, aNextPageURL);
    }

    public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        aQuery = URLEncoder.encode(aQuery, "UTF-8");
        String _url = "http://www.wisenut.com";
        if (aPageNumber == 0)
            _url += "/search/query.dll?q=link:http://" + aQuery;
        return new URL(_url);
    }
    
    public boolean IsUpdateAvailable() {
    	return true;
    }

    public String GetName() {
        // Trimmed so it matches the key stored in mImagePaths, unlike GetDisplayName, which keeps
        // the leading space.
        return " Wisenut".trim();
    }
    
    public String GetEncoding() {
    	return "UTF-8";
    }

    /**
     * A null country uses the single shared icon; any other country gets its own cached copy,
     * loaded from the same path on first request.
     */
    public ImageIcon GetImage(String aCountry) {
        if (aCountry == null) {
            if (mImage == null) mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        ImageIcon _image = (ImageIcon) mImageObjects.get(aCountry);
        if (_image == null) {
            _image = GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, _image);
        }
        return _image;
    }
    
    /**
     * Takes the text between "Results:</b>" and the first following "document", passes it through
     * GetSearchResults and parses it in base 10. If nothing matches, 0 is returned, although
     * GetSearchResults is still called with the empty string. Text that is not an integer after
     * that step makes parseInt throw NumberFormatException.
     */
    public int ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
    	Matcher _matcher = mExtractPattern.matcher(aPage);
        String _decodedQuery = new String("");
        boolean _match = false;
        if (_matcher.find()) {
            _decodedQuery = _matcher.group(1);
            _match = true;
        }
        _decodedQuery = GetSearchResults(_decodedQuery);
        if (_match) {
            return Integer.parseInt(_decodedQuery, 10);
        } else {
        	return 0;
        }
    }
    
    /**
     * Built once from the keys of mImagePaths, which hold only "Wisenut", and reused on later
     * calls without being rebuilt.
     */
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            for (Enumeration _enum = mImagePaths.keys(); _enum.hasMoreElements(); ) {
                mSubSearchEngineList.add(_enum.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public String GetDisplayName(String aSearchEngineName) {
        return " Wisenut";
    }
    
    public String GetDisplayCountryString(String aCountry) {
    	return GetDisplayCountryStringSE(aCountry);
    } 
    
    public String GetDisplayLanguageString(String aLanguage) {
    	return GetDisplayLanguageStringSE(aLanguage);
    }

    /**
     * Reluctant capture of the href of the first anchor that follows "</b>." and whitespace;
     * DOTALL lets the gap span lines.
     */
    private static final Pattern kRegExPattern = 
    		Pattern.compile("</b>[.]\\s+<A\\s+href=\"(.*?)\">",
    				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * The leading .* is greedy under DOTALL, so the capture is the href of the last "[Next" anchor
     * after the m1 table row.
     */
    private static final Pattern kNextRegExPattern = 
    		Pattern.compile("<tr><td\\s+class=m1\\s+align=center>.*[<A.*/A>&nbsp;&nbsp;]+<A\\s+href=\"(.*?)\">\\[Next",
    				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static Hashtable mImageObjects, mImagePaths;
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/wisenut.gif";
    private static final Pattern mExtractPattern =
    		Pattern.compile("Results:</b>(.*?)document",
    				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                        
	public URL GetQueryURL(String aQuery, int aPageNumber, String aCountry, Object aParameters) {
		return null;
	}
	
	
	/*
	 * advanced backlink parameters section
	 */

    private HashMap mSEParameters; 

	public URL GetQuery(String aQuery, String aSE, HashMap aParameters, int aPage) throws MalformedURLException {
		try {
			aQuery = URLEncoder.encode(aQuery, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//never reach here
		}
		String _url = "http://www.wisenut.com";
		SEParameter _parameter = (SEParameter)aParameters.get(ZERO);
		switch (_parameter.GetSelectedIndex()) {
			case 0: aQuery = "allk=" + aQuery; break;
			case 1: aQuery = "phrasek=" + aQuery; break;
			case 2: aQuery = "notk=" + aQuery; break;
		}
		if (aPage == 0)
			_url += "/search/query.dll?" + aQuery;
		return new URL(_url);
	}


	public HashMap GetQueryParameters(String aSearchEngineName) {
		if (mSEParameters == null)
			BuildSEParameters();
		return mSEParameters;
	}
	
	public String GetParameterDescription(String aSearchEngineName, int aParameterIndex) {
		switch(aParameterIndex) {
			case 0: return Message.Arg(GetResourceBundle(), "search.using");
			default: return null;
		}
	}

	public String GetValueDescription(String aSearchEngineName, int aParameterIndex, int aValueIndex) {
		switch (aParameterIndex) {
			case 0:
				switch (aValueIndex) {
					case 0: return Message.Arg(GetResourceBundle(), "all.words");
					case 1: return Message.Arg(GetResourceBundle(), "exact.phrase");
					case 2: return Message.Arg(GetResourceBundle(), "none.of.words");
					default: return null;
				}
			default: return null;
		}
	}


	public int GetMaxParameterIndex() {
		return 1;
	}

	public int[] GetParameterType(int aParameterIndex) {
		switch (aParameterIndex) {
			case 0: return new int[] {0, 1};
			default: return null;
		}
	}
	
	/**
	 * Maps parameter ZERO to its three value keys, in the same order as the labels in
	 * GetValueDescription and the prefixes in GetQuery.
	 */
	public void BuildSEParameters() {
		mSEParameters = new HashMap();
		ArrayList _parameterList = new ArrayList();
		_parameterList.add(ZERO);
		_parameterList.add(ONE);
		_parameterList.add(TWO);
		mSEParameters.put(ZERO, _parameterList);
	}

}
