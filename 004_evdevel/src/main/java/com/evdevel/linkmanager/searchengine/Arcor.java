/*
 * Adapts an ISO-8859-1 search site to the SearchEngine framework, asking it for pages that link to
 * a domain and for pages within a site. Three lazily compiled static patterns scan fetched HTML:
 * one pulls result links out of redirect wrappers, one finds the next-page link, and one reads the
 * approximate hit count. Link collection and the last-page test go through inherited helpers. The
 * icon, the sub-engine list and the parameter map are static and shared by all instances.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Arcor extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets {
	
	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/arcor.gif";	
	private static  Pattern mRegEx;
	private static  Pattern mNextRegEx;
	private static  Pattern mNoResultsRegEx;
	
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;

	private static HashMap mSeParams;
	
	/**
	 * Matches numbered results. An optional redirect prefix (up to url= and then any of three
	 * encoded markers) is skipped, so group 1 is the target address, cut at the first & or closing
	 * quote.
	 */
	private Pattern GetRegExPattern()
	{
		if ( mRegEx == null ) 
		{			
			mRegEx = Pattern.compile("<b>\\d+\\.(?:</b>)*&nbsp;<a\\s+target=\"_blank\"\\s+href=\"(?:\\S+url=(?:[^\"]*?(?:%252526diurl%25253d|%3Fu%3D|%25253fDURL%25253d))*)*([^\"]*?)(?:&|\")", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		}
		return mRegEx;
	}
		
	/**
	 * Greedy .* after <body makes group 1 the href of the last link whose text starts with
	 * &gt;&gt;.
	 */
	private Pattern GetNextRegExPattern()
	{
		if ( mNextRegEx == null ) 			
			mNextRegEx = Pattern.compile("<body.*href=\"([^\"]*?)\">&gt;&gt;", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);	
		return mNextRegEx;
	}

	/**
	 * Reads the figure after "von ca." up to the closing div, e.g. "1 - 10 von ca. 5.000</div>"
	 * captures "5.000".
	 */
	private Pattern GetNoResultsRegExPattern()
	{
		if ( mNoResultsRegEx == null ) 			
			mNoResultsRegEx = Pattern.compile("\\d+\\s*\\-\\s*\\d+\\s+von\\s+ca\\.\\s*(.*?)</div>", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);		
		return mNoResultsRegEx;
	}
	
	
	/**
	 * With no count line the result is 0. Otherwise GetSearchResults must return plain digits, or
	 * parseInt throws.
	 */
	public int ExtractResultsFromPage(String page, String keyword) throws Exception {
		Matcher m = GetNoResultsRegExPattern().matcher(page);
		
		String res = new String("");
		boolean Found = false;
		
		if ( m.find() )
		{
			res = m.group(1);
			Found = true;
		}
		
		String output = GetSearchResults(res);
		
		return (Found ? Integer.parseInt(output,10) : 0);
	}

	public String GetDisplayName(String subSE) {
		return "Arcor"; 
	}

	public String GetEncoding() {
		return "ISO-8859-1";
	}

	public ImageIcon GetImage(String subSE) {
		if ( mImage == null )
			mImage = GetImageIcon(kImagePath);

		return mImage;
	}

	public String GetName() {
		return "Arcor";
	}

	public String GetNext(String page, String keyword) throws Exception {
		String next = LastPage(page, GetNextRegExPattern());	
		// A null link is returned unchanged. The link is URL-decoded only when it holds a
		// percent-encoded colon (%3a or %3A), and a failed decode keeps the raw text. Afterwards
		// every whitespace run becomes +, e.g. "q=a  b" becomes "q=a+b".
		if (next != null)
		{
			int idx = next.indexOf("%3a");
			if (idx == -1) 
				idx = next.indexOf("%3A");
			
			if (idx != -1)
			{
				try {
					next = URLDecoder.decode(next, "ISO-8859-1");
				}
				catch(Exception e)
				{					
				}
				
			}
			next = next.replaceAll("\\s+", "+");				
		}
		
		return next;
	}

	public URL GetQueryURL(String keyword, int searchIndex, String subSE)
			throws MalformedURLException, UnsupportedEncodingException {
		
		// Builds a link-domain query by putting linkdomain%3A before the encoded keyword. Only
		// searchIndex 0 gets the query; other indexes return the bare host.
		String q = "linkdomain%3A" + URLEncoder.encode(keyword, "ISO-8859-1");
		String url = "http://www.arcor.de";
		
		if (searchIndex == 0)
			url += "/content/searchresult.jsp?scategorytype=web&Keywords=" + q;
		
		
		return new URL(url);
	}

	public URL GetQueryURL(String keyword, int searchIndex, String subSE,
			Object options) throws MalformedURLException,
			UnsupportedEncodingException {
		return null;
	}

	public ArrayList GetSubSearchEngineList() {		
		 if ( mSubSearchEngineList == null )
		 {
			 mSubSearchEngineList = new ArrayList();
			 mSubSearchEngineList.add("Arcor");			 
		 }
		return mSubSearchEngineList;
	}

	public void GetURLsFromPage(String page, ArrayList URLs, HashSet hs, String subSE) throws Exception {
		GetURLs(URLs, hs, page, GetRegExPattern(), "ISO-8859-1");

	}

	public boolean IsLastPage(int searchResultCount, String page, String subSE, boolean moreResults) throws Exception {
		// Ends when the inherited page test says so or when the caller reports no more results.
		return (IsLastPage(searchResultCount, page) || !moreResults);
	}

	
	public boolean IsUpdateAvailable() {
		return true;
	}

	
	public void BuildSEParameters() {
		mSeParams = new HashMap();
	}

	
	public int GetMaxParameterIndex() {
		return 0;
	}

	
	public String GetParameterDescription(String subSE, int index) {
		return null;
	}

	
	public int[] GetParameterType(int index) {
		return null;
	}

	
	public URL GetQuery(String keyword, String subSE, HashMap params,
			int searchIndex) throws MalformedURLException {
		
		// Unlike GetQueryURL, this sends the keyword without the linkdomain prefix. If encoding
		// fails, it falls back to the raw keyword.
		String encKw = null;
		
		try
		{
			encKw = URLEncoder.encode(keyword, "ISO-8859-1");
		}
		catch(Exception e)
		{
		}
		
		if (encKw == null) encKw = keyword;
		
		String url = "http://www.arcor.de";
		
		if (searchIndex == 0)
			url += "/content/searchresult.jsp?scategorytype=web&Keywords=" + encKw;
		
		
		return new URL(url);
	}

	
	public HashMap GetQueryParameters(String subSE) {
		if ( mSeParams == null ) 
			mSeParams = new HashMap();
		return mSeParams;		
	}

	
	public String GetValueDescription(String subSE, int index, int value) {
		return null;
	}

	public URL GetSearchTargetQuery(String url) throws MalformedURLException {

		// The url is concatenated as given, without encoding, after site%3A.
		URL surl = new URL("http://www.arcor.de/content/searchresult.jsp?Keywords=site%3A" + 
								url + "&scategorytype=web"); 
						
		return surl;
	}

}
