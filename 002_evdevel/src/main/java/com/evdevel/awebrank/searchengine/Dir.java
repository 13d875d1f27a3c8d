package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Scraper for one search engine: builds query URLs, pulls result links, the result count and the
 * next-page link from the returned HTML, and reports when paging should stop.
 */
public class Dir extends SearchEngine
	 	implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser

	{
		private final static int kDefaultResultsPerPage = 10; //results number in a search page

		/**
		 * The leading space is relied on by display-name code that strips a first space; keep it.
		 */
		private final static String kName = " Dir"; //the search engine display's name
		private final static String kImagePath = "com/evdevel/awebrank/searchengine/en_dir.gif"; //SE icon

		/**
		 * Lazy match up to the first closing quote, so each anchor of class "gras" yields just its
		 * href; DOTALL and CASE_INSENSITIVE are added at compile time.
		 */
		private final static String kRegEx = "<a\\s+class=\"gras\"\\s+href=\"(.*?)\">";
		private static Pattern mRegEx; //pattern to extract URLs from a given page

		/**
		 * With DOTALL the greedy ".*" runs to the last "&gt;&gt;" link in the page, so the
		 * captured href is the one nearest that marker.
		 */
		private final static String kNextRegEx = "<html.*href=\"(.*?)\">&gt;&gt;";
		private static Pattern mNextRegEx; //pattern to extract the link to next page

		/**
		 * The captured group is the raw count text between the "found" and "results" spans; it is
		 * normalised by GetSearchResults before use.
		 */
		private final static String kNoResultsRegEx = "found</span>\\s+<span\\s+class=\"txtbold\">(.*?)</span>\\s+<span\\s+class=\"txt\">results";
		private static Pattern mNoResultsRegEx; //pattern to extract the number of results from the first page

		private final static String kSEURL = "http://en.dir.com"; //search engine main URL

		public Dir()
		{
			String name = "Dir";
			AddSubSearchEngine(name, "com/evdevel/awebrank/searchengine/en_dir.gif", "en", "us", false, false, "gen");
		}

		public String GetDisplayName(String aSearchEngine)
		{
 			return "Dir";
		}

		 public String GetCategory(String aSearchEngine)
		{
			 SearchEngineProperties prop = mProperties.get(aSearchEngine);
			 return (prop.getCategory());
		}

		public String[] GetLanguage(String aSearchEngine)
		{
 			SearchEngineProperties prop = mProperties.get(aSearchEngine);
			return (prop.getLanguage());
		}

		public String[] GetCountry(String aSearchEngine)
		{
 			SearchEngineProperties prop = mProperties.get(aSearchEngine);
			return (prop.getCountry());
		}

		public boolean GetSearchInCountry(String aSearchEngine)
		{
 			SearchEngineProperties prop = mProperties.get(aSearchEngine);
			return (prop.isSearchInCountry());
		}

		 public boolean GetSearchInLanguage(String aSearchEngine)
		 {
 			 SearchEngineProperties prop = mProperties.get(aSearchEngine);
			 return (prop.isSearchInLanguage());
		 }

		/**
		 * Built once from the icon-path keys and cached; engines added after the first call are
		 * not listed.
		 */
		public ArrayList GetSubSearchEngineList()
		{
			if (mSubSearchEngineList == null)
			{
				mSubSearchEngineList = new ArrayList();
				Enumeration en = mImagePaths.keys();
				while (en.hasMoreElements()) mSubSearchEngineList.add(en.nextElement());
			}
			return mSubSearchEngineList;
		}

		/**
		 * The first page is always rebuilt from the base query; later pages append an offset of
		 * (page-1)*10, so page 3 gives "&deb=20". Pages 1 and below return the base URL unchanged.
		 */
		public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
				throws MalformedURLException, UnsupportedEncodingException
		{
			URL url = GetQueryURL(aQuery, 0, aCountry);
			if (url == null) return null;

			if (aPageNumber <= 1) return url;

			String str = url.toString();

			str += "&deb=" + ((aPageNumber-1)*kDefaultResultsPerPage);
			return new URL(str);
		}
		public int GetPageAproximationForPosition(int aPosition)
		{
			return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);
		}

		/**
		 * Any page number other than 0 returns the next-page URL saved by the last
		 * ExtractURLsFromPage call, so pages must be fetched in order and that call must run
		 * first.
		 */
		public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
		{
			String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
			String urlString = kSEURL;

			if (aPageNumber == 0)
				urlString +=  "/cgi/recherche?qlang=&req=" + query + "&submit=Rechercher";
 			else
				urlString = mNextPageURL;

			return new URL(urlString);
		}

		/**
		 * Returns "0" when the count text is absent, so a page with no matches reads as zero
		 * results.
		 */
		public String ExtractResultsFromPage(String aPage, String aSEName)
				throws Exception
		{
			//Creates the NoResults regex pattern.
			Pattern pattern = GetNoResultsRegExPattern();
			//Creates the matchers.
			Matcher matcher = pattern.matcher(aPage);
 			String noResults = null;
			if (matcher.find())
		{
				noResults = matcher.group(1);
				noResults = GetSearchResults(noResults);
			}
			else
				return "0";

			return noResults;
		}

		/**
		 * Stores the next-page link as a side effect; GetQueryURL depends on it for the following
		 * page.
		 */
		public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
				throws Exception
		{
			GetURLsFromPage(aPage, aResult, aSEName);
 			mNextPageURL = GetNext(aPage, aSEName);

			// Passes true for aNewResults, so only the result count and the next link decide the
			// end of paging.
			return (IsLastPage(aResult.size(), mNextPageURL, aSEName, true));
		}

		public String GetNext(String aPage, String aSearchEngineName)
				throws Exception
		{
			return GetNextWithPrefix(kSEURL, LastPage(aPage,  GetNextRegExPattern()));
		}

		public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
				throws Exception
		{
			GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
		}
		public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
				throws Exception
		{
			// When aNewResults = false,it means that scanning didn't reach any new result and must stop.
			return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
		}

		public String GetName()
		{
			return kName;
		}

		//SearchEngine icon
		public ImageIcon GetImage(String aCountry)
		{
	 		ImageIcon image;

			if (aCountry==null)
			{
				if (mImage == null) mImage = GetImageIcon(kImagePath);

				return mImage;
			}
			else
			{
			    image = mImageObjects.get(aCountry);
				if( image == null)
				{
					image = GetImageIcon(kImagePath);
					mImageObjects.put(aCountry, image);
				}
				return image;
			}
		}

		//document encoding
		public String GetEncoding()
		{
			return "UTF-8";
		}

		//relative path of subsearch engine icon
		public String GetImageName(String aSearchEngine)
		{
			return mImagePaths.get(aSearchEngine);
		}
		//url of submission
		public String GetSubmissionURL(String aSubSearchEngineName)
		{
			return "http://www.google.com/addurl/?continue=/addurl";
		}

		//group parent of the sub search engine
		public String GetGroupParent(String aSubSearchEngineName)
		{
			return (aSubSearchEngineName.equals("Google")) ? null : "";
		}

		//description page of the search engine
		public String GetDescriptionURL(String aSearchEngineName)
		{
			return "google.html";
		}

		//image file name of the search engine
		public String GetImageURL(String aSearchEngineName)
		{
			return "google.gif";
		}

		//extract URLs regex pattern
		private Pattern GetRegExPattern()
		{
			// Patterns are static and compiled lazily, so all instances share them.
			if (mRegEx == null)
	{
				mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
			}
			return mRegEx;
		}
		//extract "next page" URL regex pattern
		private Pattern GetNextRegExPattern()
		{
			if (mNextRegEx == null)
		{
				mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
			}
			return mNextRegEx;
		}
		//extract NoResults regex pattern
		private Pattern GetNoResultsRegExPattern()
		{
			if (mNoResultsRegEx == null)
		{
				mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
			}
			return mNoResultsRegEx;
		}
	}
