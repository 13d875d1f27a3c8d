package com.evdevel.linkmanager.searchengine;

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

public class Myway extends SearchEngine implements ISearchEngine, ISearchKeyword
{
		private static final String kImagePath =
				"com/evdevel/linkmanager/searchengine/myway.gif";
		
        /**
         * Group 1 runs from the "Web Results" title to the "Sponsored Links" title, or to </html>
         * when there is none. The greedy "<html.*" anchors on the last "Web Results" title span.
         */
        private static final Pattern kOmitSponsoredRegExPattern =
        Pattern.compile(
        "<html.*span\\s+class=\"title\">\\s+" +
        "Web\\s+Results(.*?)" +
        "(?:<span\\s+class=\"title\">" +
        "Sponsored\\s+Links</span><br\\s+/>|</html>)",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        /**
         * Group 1 is the green URL text with any trailing ".." tail removed.
         */
        private static final Pattern kRegExPattern =
        Pattern.compile(
        "<span\\s+style=\"color[:]\\s*#008000[^>]*?>" +
        "(.*?)(?:\\.\\.[^<]*?)*" +
        "</span>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        // pattern, <a href="..." id="pn_next" >Next &raquo;</a>
        private static Pattern kNextRegExPattern =
        Pattern.compile(
        "<html.*href=\"([^>]*?)\"\\s+id=\"pn_next\"",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        // pattern <span id="hd_results_count">Web Results 1-20 of 1,731,865.&nbsp;&nbsp;</span>
        private static Pattern mNoResultsPattern = 
        	Pattern.compile("Web\\s+Results\\s+\\d+-\\d+\\s+of\\s+(.*?)[.]",
                                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        
        private static ImageIcon mImage = null;
        private static ArrayList mSubSearchEngineList = null;
        /**
         * These tables are shared by all Myway instances and replaced by each constructor.
         */
        static private Hashtable mImagePaths = null;
        static private Hashtable mImageObjects = null;
        
        
        /**
         * default constructor
         * fills the mImagePaths with the search engine image path
         * and its name for each search engine supported
         */
        public Myway()
        {
                mImagePaths = new Hashtable();
                mImageObjects = new Hashtable();
                mImagePaths.put("Myway", kImagePath);
        }

        /**
         * gets the new url for access the next results
         *
         * @param ibody the current page
         * @return the next link
         */
        public String GetNext(String ibody, String encoding)
        throws Exception
        {
            // The next link is relative, so it is prefixed with the search base path.
            return GetNextWithPrefix("http://search.myway.com/search/",
                                     LastPage(ibody, kNextRegExPattern));
        }

        /**
         * finds the URLs using search pattern and stores them in 
         * urlqueue
         * 
         * @param ibody the current page
         * @param urlqueue the queue containing the urls
         * @param aChecksumSet the checksum set
         */
        public void GetURLsFromPage(String ibody, ArrayList urlqueue, 
        		HashSet aChecksumSet, String aUserId)
			throws Exception
        {
                // When the results block is found, only it is scanned; otherwise the whole page
                // is.
                Matcher matcher = kOmitSponsoredRegExPattern.matcher(ibody);
                if (matcher.find())
                {
                        GetURLs(urlqueue, aChecksumSet,  matcher.group(1), kRegExPattern, GetEncoding());
                        return;
                }
                else
                {
                        GetURLs(urlqueue, aChecksumSet,  ibody, kRegExPattern, GetEncoding());
                        return;
                }
        }

        public boolean IsLastPage(int aQueryIndex, String ibody, String encoding, boolean bNextOK)
        throws Exception
        {
            // A failed next link ends paging regardless of the page check.
            return IsLastPage(aQueryIndex, ibody) || !bNextOK;
        }

        /**
         * gets a URL object , encoding the iquery string
         * @param iquery the query string
         * @param iquery_index the query index
         * @return the query URL object
         */
        public URL GetQueryURL(String iquery, int iquery_index, String aUserId)
                        throws MalformedURLException, UnsupportedEncodingException
        {
            URL url = null;
            String queryURL = "http://search.myway.com/search/";
            String query_encoded = URLEncoder.encode(iquery, GetEncoding());
            // Only index 0 builds a query. Other indexes return the bare base path.
            if (iquery_index == 0)
            {
                queryURL = queryURL + "AJmain.jhtml?t=&st=site&ptnrS=mw&" +
                                      "si=&ss=sub&tpr=&searchfor=linkdomain%3A" + query_encoded;
            }
            url = new URL(queryURL);
            return url;
        }

        /**
         * returns the search engine name
         */
        public String GetName()
        {
            return "Myway";
        }

        /**
         * returns an object of type icon for the SE
         */
        public ImageIcon GetImage(String aSubSearchEngine)
		{
			if (aSubSearchEngine == null)
				{
					// return plain search engine logo
					if (mImage == null)
					{
						mImage = GetImageIcon(kImagePath);
					}
					return mImage;
				}
				// An unknown name passes a null path to GetImageIcon, and the result is cached
				// under that name.
				String path_str = (String)mImagePaths.get(aSubSearchEngine);
				ImageIcon imageIcon = (ImageIcon)mImageObjects.get(aSubSearchEngine);
				if (imageIcon == null)
				{
						imageIcon = GetImageIcon(path_str);
						mImageObjects.put(aSubSearchEngine, imageIcon);
				}
				return imageIcon;     
        }

        /**
         * returns the utf-8 encoding
         */
		public String GetEncoding()
		{
			return "UTF-8";
		}

        /**
         * searches in the page for the regex pattern and 
         * gets matching group from mNoResultsPattern regex pattern
         * @param ibody the current page
         * @return the number of results no matter which search options we selected
         */
		public int ExtractResultsFromPage(String ibody, String aUserId) 
		throws Exception
        {
			Matcher matcher = mNoResultsPattern.matcher(ibody);
            boolean result = false;
			String results_str = new String("");
			// Without a match, 0 is returned and GetSearchResults' output is ignored.
			if (matcher.find())
			{
				result = true;
				// the first group is the actual results no
				results_str = matcher.group(1);
			}
			results_str = GetSearchResults(results_str);
			if (result)
				return Integer.parseInt(results_str, 10);
			else
				return 0;
        }
		
		@Override
		public ArrayList GetSubSearchEngineList()
		{
			// Filled once from the current mImagePaths and never rebuilt.
			if (mSubSearchEngineList == null)
			{
				mSubSearchEngineList = new ArrayList();
				Enumeration emk = mImagePaths.keys();
				while (emk.hasMoreElements())
				{
					mSubSearchEngineList.add(emk.nextElement());
				}			
			}
			return mSubSearchEngineList;
		}
		
		@Override
		public String GetDisplayName(String aSubSearchEngine)
		{
			return "Myway";
		}
        
        @Override
		public boolean IsUpdateAvailable()
		{
			return true;
		}

		@Override
		public  URL GetQueryURL(String iquery, int iquery_index, 
								String aSubSearchEngine, Object oParams)
		{
			return null;
		}

		/**
		 * @see ISearchEngine#GetQuery(String, String, HashMap, int)
		 */
		@Override
		public URL GetQuery(String aQuery, String aSubSearchEngine, 
				HashMap mapParams, int aQueryIndex) 
				throws MalformedURLException 
		{
        	URL url = null;
            String queryURL = "http://search.myway.com/search/";
            
            String query_encoded = null;
            try
            {
								query_encoded = URLEncoder.encode(aQuery, GetEncoding());
            }
            catch (UnsupportedEncodingException usee1)
            {
            		// If the encoding is refused, the raw query is used, and "+" in it will still
            		// be rewritten below.
            		query_encoded = aQuery;
            }
            
            // URLEncoder writes spaces as "+" and a literal "+" as "%2B", so this rewrites spaces
            // only: "a b" becomes "a+b", then "a%20b".
            query_encoded = query_encoded.replaceAll("[+]", "%20");
            
            // Only index 0 carries the query; other indexes give the bare base path.
            if (aQueryIndex == 0)
            {
                queryURL = queryURL + "AJmain.jhtml?st=hp&ptnrS=&tpr=&searchfor=" +
                	query_encoded;
            }
            url = new URL(queryURL);
            return url;
		}

		/**
		 * @see ISearchEngine#GetQueryParameters(String)
		 */
		@Override
		public HashMap GetQueryParameters(String aSubSearchEngine)
		{
			return new HashMap();
		}
		
		@Override
		/**
		 * @see ISearchEngine#GetParameterDescription(String aSubSearchEngine, int aParamIndex)
		 */
		public String GetParameterDescription(String aSubSearchEngine, int aParamIndex)
		{
			// Returns an empty string, where Metacrawler returns null for the same call.
			return "";
		}
		
		@Override
		/**
		 * @see ISearchEngine#GetValueDescription(String, int, int)
		 */
		public String GetValueDescription(String aSubSearchEngine, int aParamIndex, int aValueIndex)
		{
			return "";
		}
		
		@Override
		/**
		 * @see ISearchEngine#GetMaxParameterIndex()
		 */
		public int GetMaxParameterIndex()
		{
			return 0;
		}
		
		@Override
		/**
		 * @see ISearchEngine#GetParameterType(int)
		 */
		public int[] GetParameterType(int aParamIndex)
		{
			return null;
		}

		@Override
		/**
		 * @see ISearchEngine#BuildSEParameters()
		 */
		public void BuildSEParameters()
		{
		}

}
