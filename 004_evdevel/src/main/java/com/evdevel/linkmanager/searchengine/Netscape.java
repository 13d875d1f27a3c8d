/*
 * Builds query URLs for one search site, extracts result links and a hit count from its HTML
 * pages, and follows its next-page link. Its four patterns are compiled on first use by private
 * getters and kept in static fields, as are the icon, the sub-engine list and the parameter map.
 * Only page 0 is built from the keyword; GetNext rebuilds later links from the page and normalises
 * their encoding. Cookies are refused for every URL.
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

public class Netscape extends SearchEngine implements ISearchEngine,ISearchKeyword,ICookieProvider {

		private static final String kName = "Netscape";
		private static final String kImagePath = "com/evdevel/linkmanager/searchengine/netscape.gif";
		
		private static Pattern mOmitSponsoredRegEx;
		private static Pattern mRegEx;
		private static Pattern mNextRegEx;
		private static Pattern mExtractPattern;

		private static ImageIcon mImage = null;
		private static ArrayList mSubSearchEngineList = null;

		/**
		 * Shared by all instances; BuildSEParameters replaces it with a fresh empty map, and
		 * GetQueryParameters creates it if it is still null.
		 */
		private static HashMap mSeParams = null;		
		
		public int ExtractResultsFromPage(String pageData,String SEName) throws Exception {			
			Matcher mtc = GetExtractPattern().matcher(pageData);
			String results = new String("");
			boolean ok = false;
			
			if(mtc.find()) {
				results = mtc.group(1);
				ok = true;
			}
			
			results = GetSearchResults(results);
			
			// A page without the count pattern gives 0; a matched value that GetSearchResults
			// leaves non-numeric makes parseInt throw NumberFormatException.
			if(ok) return Integer.parseInt(results,10);
			
			return 0;
		}
		
		public String GetDisplayName(String pSubSEName) {
			return new String(kName);
		}
		
		public String GetEncoding(){return "UTF-8";}
		
		/**
		 * The sub-name is ignored; every caller gets the one shared icon.
		 */
		public ImageIcon GetImage(String pSubSEName) {
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);
		
			return mImage;		
		}
		
		public String GetName() {
			return new String(kName);
		}
		
		/**
		 * get next link
		 */ 
		public String GetNext(String HTMLContent,String pSubSEName) throws Exception {
			String URLString = "http://search.aol.com/aol/";			
			String lastPage = GetNextWithPrefix(URLString, LastPage(HTMLContent,GetNextRegExPattern()));
						
			if(lastPage != null) {
				// links with an encoded colon come double-encoded; decode them once
				if(lastPage.indexOf("%3a") != -1 || lastPage.indexOf("%3A") != -1)
					lastPage = URLDecoder.decode(lastPage,"UTF-8");
				// Decoding also turns + into spaces, so this step puts them back and turns any
				// other whitespace run into a single +; "q=a b" becomes "q=a+b".
				lastPage = lastPage.replaceAll("\\s+", "+");
			}
			
			return lastPage;
			
		}
		
		public URL GetQueryURL(String keyword,int pageIndex,String pSubSEName) 
			throws MalformedURLException, UnsupportedEncodingException {
			String enkw = URLEncoder.encode(keyword,GetEncoding());
			// %253A is the percent-encoding of the text %3A, so the link: term is sent
			// double-encoded; any index but 0 yields the bare search path.
			String str = "http://search.aol.com/aol/" + (pageIndex == 0 ? "search?invocationType=nscpportal&q=link%253A"+enkw : "");
			return new URL(str);
		}
		
		public URL GetQueryURL(String keyword,int pageIndex,String pSubSEName,Object extraParams) 
			throws MalformedURLException, UnsupportedEncodingException  {
			return null;
		}
		
		public ArrayList GetSubSearchEngineList() {
			if(mSubSearchEngineList == null) {
				mSubSearchEngineList = new ArrayList();
				mSubSearchEngineList.add(kName);
			}
			return mSubSearchEngineList;			
		}
		
		public void GetURLsFromPage(String pageData,ArrayList urlList,HashSet urlSet,String pSubSEName) throws Exception {
		
			Matcher sponsoredMatcher = GetOmitSponsoredResultsPattern().matcher(pageData);
			
			// Only links inside the first marked result block are read; the whole page is used if
			// no block is found.
			if(sponsoredMatcher.find()) {
				GetURLs(urlList,urlSet,sponsoredMatcher.group(1),GetRegExPattern(),"UTF-8");	
			} else {
				GetURLs(urlList,urlSet,pageData,GetRegExPattern(),"UTF-8");		
			}			
		}
		
		public boolean IsLastPage(int pageIndex, String pageData, String pSubSEName,boolean haveNext) 
			throws Exception  {	
			return this.IsLastPage(pageIndex,pageData) || !haveNext;
		}
		
		public boolean IsUpdateAvailable() {
			return true;
		}

		/* -- from ISearchEngineParameters implementation -- */

		/** no para at this time ! */
		public void BuildSEParameters() {
			mSeParams = new HashMap();
		}
		
		public int GetMaxParameterIndex() {
			return 0;
		}

		public String GetParameterDescription(String seName, int nParameterIdx) {
			return null;
		}

		public int[] GetParameterType(int nParameterIdx) {
			return null;
		}

		public URL GetQuery(String query, String SE, HashMap params,int page) throws MalformedURLException {
			String Keyword=null;
		
			try {
				Keyword = URLEncoder.encode(query,GetEncoding());
			} catch (Exception e) {
				// Any failure while encoding, not just an unsupported charset, falls back to the
				// raw query.
				Keyword = null;
			}

			if(Keyword == null)
				Keyword = query;
					
			String str = "http://search.aol.com/aol/" + (page == 0 ? "search?invocationType=nscpportal&q=" + Keyword : "");			
			return new URL(str);
		}
		
		public HashMap GetQueryParameters(String seName) {
			if(mSeParams == null)
				mSeParams = new HashMap();
			return mSeParams;
		}
		
		public String GetValueDescription(String seName, int nParameterIdx, int nParameterValueIdx) {
			return null;
		}
		

		
		private Pattern GetOmitSponsoredResultsPattern() {
			
			if(mOmitSponsoredRegEx == null)
				mOmitSponsoredRegEx = Pattern.compile("<!--sMSL-->(.*?)(?:<!--eMSL MSLS-->)",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			
			return mOmitSponsoredRegEx;	
		}
		
		private Pattern GetRegExPattern() {
			
			// Captures the href of the first link in each list item whose about value is r plus
			// digits. The repeated group skips everything up to the last URN=, &amp;s_cu= or &u=
			// marker, and the trailing group drops &amp parameters. The link must be followed by
			// property="f:title".
			if(mRegEx == null)
				mRegEx = Pattern.compile("<li\\s+about=\"r\\d+\">.*?<a[^>]*?href=\"(?:[^\"]*?(?:URN=|&amp;s_cu=|&u=))*([^\"]*?)(?:&amp[^\"]*?)*\"\\s+property=\"f\\:title\"",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
				
			return mRegEx;
			
		}
		
		private Pattern GetNextRegExPattern() {
			// The greedy leading .* picks the last link whose anchor text opens with the nextRes
			// span.
			if(mNextRegEx == null)
				mNextRegEx = Pattern.compile("<html.*<a\\s+href=\"(.*?)\"><span\\s+class=\"nextRes\">",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
			return mNextRegEx;
		}
		
		private Pattern GetExtractPattern() {
			// Captures the bold total that follows the upperLimit span and the words "of about".
			if(mExtractPattern == null)
				mExtractPattern = Pattern.compile("<span\\s+id=\"upperLimit\">\\d+</span></b>&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
			
			return mExtractPattern;
		}
		
		public boolean AllowCookies(String url) {
			return false;
		}
}
