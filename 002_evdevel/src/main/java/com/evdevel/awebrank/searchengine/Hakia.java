/*
 * Builds query URLs for a web search and an image search sub-engine, and extracts result URLs,
 * titles and descriptions from the returned HTML with regular expressions. The constructor
 * registers both sub-engines, and most per-engine getters read their stored properties back by
 * name. GetQueryURL puts the encoded query and a 1-based page number into the URL path, and
 * GetQueryURLForPageN rewrites that trailing number. Parsing chooses the image pattern or the web
 * pattern from the sub-engine name. The web path first narrows the body to the block between the
 * ctl00_content_web div and the middle div when that block is present.
 */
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

public class Hakia extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN,
		ISearchEngineParser, ISearchEngineTitleDescription
{
	// default number of results per page
	private static final int kDefaultResultsPerPage = 10;
	
	// this is to omit sponsored results
	private static final String kRegExOmitSponsoredResults = "div\\s+id=\"ctl00_content_web\"\\s+class=\"left\">(.*?)<div class=\"middle\">";
	
	// pattern for omit sponsored results
	private static Pattern mRegExOmitSponsoredResults = null;	

	// name of the SE
	private static final String kName = " Hakia";
	
	// image name for Hakia SE
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/hakia.gif";
	
	// regex
	// group 1: URL
	// group 2: title
	// group 3: description
	private static final String kRegEx = "<p><a\\s+href='(.*?)'\\s+class='AnswerTitle'>(.*?)</a>(?:<br /><span class='AnswerParagraph'>(.*?)</span><br\\s*/>)?";
	
	// regex
	private static Pattern mRegEx = null;
	
	// reg ex text for images
	private static final String kRegExImages = "<span\\s+class=(?:\"|')AnswerUrl(?:\"|')[^>]*?>(.*?)</span>";

	// reg ex for images
	private static Pattern mRegExImages = null;	
	
	private static final String kSEName = "Hakia";
	private static final String kSEURL = "http://www.hakia.com/";
	/**
	 * Any name containing this text gets image handling, because GetQueryURL and GetURLsFromPage
	 * test it with indexOf.
	 */
	private static final String kSENameImages = "Hakia.images";
	
	public Hakia()
	{
		// Both sub-engines share one icon, use language en and country us, and have
		// search-in-country and search-in-language set to false; only their categories differ.
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
		AddSubSearchEngine(kSENameImages, kImagePath, "en", "us", false, false, "image");
	}
	
	public String GetDisplayName(String searchEngineName)
	{
		// Any name with a dot counts as the images engine, so "Hakia.images" gives "Hakia Images"
		// and "Hakia" gives "Hakia".
		if (searchEngineName.indexOf(".") != -1)
			return "Hakia Images";
		else
			return "Hakia";
	}	
	
	public String GetCategory(String searchEngineName)
	{
		return mProperties.get(searchEngineName).getCategory();
	}
	
	public String[] GetLanguage(String searchEngineName)
	{
		return mProperties.get(searchEngineName).getLanguage();
	}
	
	public String[] GetCountry(String searchEngineName)
	{
		return mProperties.get(searchEngineName).getCountry();
	}
	
	public boolean GetSearchInCountry(String searchEngineName)
	{
		return mProperties.get(searchEngineName).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String searchEngineName)
	{
		return mProperties.get(searchEngineName).isSearchInLanguage();
	}	
	
	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once from the registered keys and then cached, so it reflects the
		// engines that existed at the first call.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration enumeration = mProperties.keys();
			while (enumeration.hasMoreElements())
				mSubSearchEngineList.add(enumeration.nextElement());
		}
		
		return mSubSearchEngineList;
	}	
	
	public URL GetQueryURLForPageN(Query query, int pageN, String searchEngineName) throws MalformedURLException, UnsupportedEncodingException
	{
		// Page 0 yields the base URL ending in "/1". For pageN 3 that trailing "/1" is replaced
		// with "/3", and any pageN of 1 or below keeps "/1".
		URL url = GetQueryURL(query, 0, searchEngineName);
		
		if (url == null)
			return null;
		
		if (pageN <= 1)
			return url;
		
		// the page number is the last path segment
		return new URL(url.toString().replaceFirst("/\\d+$", "/" + pageN));
	}
	
	public int GetPageAproximationForPosition(int position)
	{
		// Assumes 10 results per page.
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}	
	
	public URL GetQueryURL(Query query, int inPageN, String searchEngineName) throws MalformedURLException, UnsupportedEncodingException
	{
		// Form encoding turns spaces into '+'.
		String qTemp = URLEncoder.encode(query.GetName(), "UTF-8");
		
		String baseURL = kSEURL + "Service/";
		
		// check if it is searching in images
		if (searchEngineName.indexOf(kSENameImages) != -1)
			baseURL += "image/";
		else
			baseURL += "web/";
		
		String queryURL = baseURL + qTemp + "/" + (inPageN + 1);

		return new URL(queryURL);
	}
	
	public boolean ExtractURLsFromPage(String body, ArrayList urls, String searchEngineName) throws Exception
	{
		// mNextPageURL is instance state overwritten on every call, and GetNext always sets it to
		// null here.
		GetURLsFromPage(body, urls, searchEngineName);
		// check to see if there is next page
		mNextPageURL = GetNext(body, searchEngineName);
		
		// this will always return false. As there is at least 1 page. We want each caller to deside if it is first page or not
		return IsLastPage(urls.size(), mNextPageURL, searchEngineName, true);
	}
	
	public String GetNext(String body, String searchEngineName) throws Exception
	{
		// there is no next link
		return null;
	}
	
	public void GetURLsTitleDescriptionFromPage(String body, ArrayList urls, String searchEngineName, boolean description) throws Exception
	{
		// Resolves the name through GetSearchEngineName before parsing, which the three-argument
		// overload does not do.
		GetURLsFromPage(body, urls, GetSearchEngineName(searchEngineName), description);		
	}	
	
	public void GetURLsFromPage(String body, ArrayList urls, String searchEngineName) throws Exception
	{
		GetURLsFromPage(body, urls, searchEngineName, false);
	}
	
	public void GetURLsFromPage(String body, ArrayList urls, String searchEngineName, boolean description) throws Exception
	{
		// Image results use only the AnswerUrl span pattern, so no title or description is
		// collected and the description flag is ignored.
		if (searchEngineName.indexOf(kSENameImages) != -1)
			GetURLs(urls, body, GetRegExImagesPattern(), "UTF-8");
		else
		{		
			// here we have sponsored links
			Pattern pattern = null;
			
			pattern = GetRegExOmitSharedResults();
			Matcher matcher = pattern.matcher(body);		
			
			// When the block is found, only group 1 is scanned, so matches outside the result div
			// are skipped; otherwise the whole body is scanned.
			if (matcher.find())
				GetURLs(urls, matcher.group(1), GetRegExPattern(), "UTF-8", description);
			else
				GetURLs(urls, body, GetRegExPattern(), "UTF-8", description);
		}
	}	
	
	private Pattern GetRegExOmitSharedResults()
	{
		// DOTALL lets .*? span line breaks in the HTML.
		if (mRegExOmitSponsoredResults == null)
			mRegExOmitSponsoredResults = Pattern.compile(kRegExOmitSponsoredResults, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mRegExOmitSponsoredResults;
	}
	
	public boolean IsLastPage(int urlsNumber, String nextURL, String searchEngineName, boolean checkNextUrl) throws Exception
	{
		// last page only when the next URL is not to be checked
		return checkNextUrl ? false : true;
	}
	
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String name)
	{
		// A null name returns one shared icon cached in mImage. Named requests get their own cache
		// entry, and every entry is loaded from the same image path.
		if (name == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			
			return mImage;	
		}
		
		ImageIcon image = mImageObjects.get(name);
		
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(name, image);
		}
		
		return image;
	}
	
	public String GetEncoding()
	{
		// Matches the charset used to encode queries and to parse result pages.
		return "UTF-8";
	}	
	
	public String GetImageName(String searchEngineName)
	{
		return mProperties.get(searchEngineName).getImagePath();
	}	

	private Pattern GetRegExPattern()
	{
		// The description group is optional, so a result without an AnswerParagraph span still
		// matches with group 3 empty.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mRegEx;
	}
	
	private Pattern GetRegExImagesPattern()
	{
		if (mRegExImages == null)
			mRegExImages = Pattern.compile(kRegExImages, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mRegExImages;
	}	
}
