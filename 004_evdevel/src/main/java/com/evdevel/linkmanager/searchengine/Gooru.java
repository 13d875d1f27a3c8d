/*
 * Builds first-page search URLs for one site and scrapes its result pages. GetQueryURL and
 * GetQuery turn a keyword into a URL, and ExtractResultsFromPage reads the total hit count.
 * GetURLsFromPage collects result links, while GetNext and IsLastPage drive paging. GetQuery adds
 * option fields from the parameter model that BuildSEParameters, GetParameterDescription and
 * GetValueDescription describe, plus a language from the list GetLanguages offers. Static tables
 * hold the icon paths, the cached icons and the sub-engine list for every instance, and each
 * constructor call replaces the path and icon tables. Every charset literal here, and GetEncoding,
 * is ISO-8859-2.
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

public class Gooru extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry
{
   /**
    * Classpath location of the icon; the constructor also registers it under kName, so
    * GetImage(null) and GetImage(kName) load the same file into separate cache slots.
    */
   private static final String kImagePath = "com/evdevel/linkmanager/searchengine/gooru.gif";
   private static final String kName = "Gooru";
   
   /**
    * Site root that every query URL built here and every next-page link from GetNext starts with.
    */
   private String mSEURL = "http://www.gooru.pl";
   
   /**
    * Matches each result anchor that follows a <dt> or a res-title font tag, and captures the url=
    * value of its redir.php href up to the closing quote; DOTALL lets a tag span lines and
    * CASE_INSENSITIVE accepts upper-case markup.
    */
   private static final Pattern kRegExPattern = Pattern.compile(
	      "(?:<dt>|<font\\s+class=\"res\\-title\">)<a[^>]*?(?:class=\"res\\-title\"[^>]*?)*href=\"[^\"]*?redir[.]php[?]url=([^\"]*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

   /**
    * The greedy "<html.*" makes the match land on the last page-link anchor in the page whose
    * label fits; the '.' in the label accepts any single character at that position.
    */
   private static final Pattern kNextRegExPattern = Pattern.compile(
		  "<html.*<a\\s+class=\"page-link\"\\s+href=\"(.*?)\">\\s*nast.pne</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

   /**
    * Default icon for a null display name, loaded on first request and then shared by every
    * instance.
    */
   private static ImageIcon mImage = null;
   /**
    * Built on the first GetSubSearchEngineList call and reused after that, so later changes to
    * mImagePaths do not show up in it.
    */
   private static ArrayList mSubSearchEngineList;
   /**
    * Display name to icon classpath; the shown code stores only the kName entry put by the
    * constructor.
    */
   private static Hashtable mImagePaths;
   /**
    * Display name to loaded ImageIcon, filled lazily by GetImage.
    */
   private static Hashtable mImageObjects;
   
   /**
    * Option key to the list of value indexes that option accepts; null until BuildSEParameters
    * runs.
    */
   private HashMap mSEParameters;
   
   // Lang and country
   private ArrayList mLanguages;
   
   //This class will include all functionality for Gooru search engine
   
   //Constructor
   public Gooru() 
   {
      // Each construction replaces the class-wide tables, so icons cached by GetImage under an
      // earlier instance are dropped and loaded again on their next request.
      mImagePaths = new Hashtable();
	  mImageObjects = new Hashtable();
	  mImagePaths.put(kName, kImagePath);	         
   }
   
   public String GetDisplayName(String inDisplayName)
   {
	  return kName;
   }
   
   //Return the http query for the specified keyword and page number
   public java.net.URL GetQueryURL(String query, int page, String displayName) throws MalformedURLException, UnsupportedEncodingException
   {      
      // URLEncoder turns spaces into '+' and percent-escapes other bytes of the ISO-8859-2 form;
      // "a b" becomes "a+b", giving mSEURL + "/index.php?PHRASE=a+b".
      String loQuery = URLEncoder.encode(query, "ISO-8859-2");
      
      String loUrlQuery = mSEURL;
      
      // Only page 0 gets a query string; any other page number returns the bare site root.
      if (page == 0)
      {
    	  loUrlQuery += "/index.php?PHRASE=" + loQuery;    	  
      }

      return new URL(loUrlQuery);
   }
   
   // Extract results from page and returns total results
   public int ExtractResultsFromPage(String inPageBuffer, String displayName) throws Exception
   {
	   int liTotalResults = 0;
	   boolean lsFlag = false;
	   Pattern loPattern;
	   
	   // Captures the bold total in text shaped like "1-10 z <b>N</b> znalezionych"; the range in
	   // front must be two digit runs joined by a hyphen.
	   String lsRegEx = "\\d+\\-\\d+\\s+z\\s+<b>(.*?)</b>\\s*znalezionych";
	   loPattern = Pattern.compile(lsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	   
	   Matcher loMatcher = loPattern.matcher(inPageBuffer);
	   String lsResponse = new String("");	   
	   
	   // With no match lsResponse stays empty and lsFlag false, so the method returns 0 without
	   // parsing anything.
	   if(loMatcher.find())
	   {
		   lsResponse = loMatcher.group(1);
		   lsFlag = true;
	   }
	   
	   // GetSearchResults runs even when nothing matched, but its result is only parsed for a
	   // matched page.
	   String totalResults = GetSearchResults(lsResponse);
	   
	   if(lsFlag)
	   {
		   
		   // parseInt throws NumberFormatException if the returned text is not a plain decimal
		   // integer or exceeds int range; nothing catches it here, so it reaches the caller.
		   liTotalResults = Integer.parseInt(totalResults, 10);
		   		   
	   }

	   return liTotalResults;
   }

   // Returns the sub search engine list for this search engine
   public ArrayList GetSubSearchEngineList()
   {
	   // One-time lazy build; with the constructor's single entry the list holds just kName.
	   // Because the list is static, the first call fixes its content for all instances.
	   if (mSubSearchEngineList == null)
	   {
		   mSubSearchEngineList = new ArrayList();
		   
		  Enumeration leEnum = mImagePaths.keys();
		   
	    	while (leEnum.hasMoreElements())
	    	{
	    		mSubSearchEngineList.add((String) leEnum.nextElement());
	    	}
	   }
	   
	   return mSubSearchEngineList;
   }
   
   // Returns the next url from given page
   public String GetNext(String inBufferString, String subSEName) throws Exception 
   {      
      // The inherited LastPage applies kNextRegExPattern to the page, and GetNextWithPrefix joins
      // that href to the site root.
      return GetNextWithPrefix(mSEURL, LastPage(inBufferString, kNextRegExPattern));
   }

   // Extracts the urls from the given buffer
   public void GetURLsFromPage(String inBufferString, ArrayList inUrlList, HashSet inUrlSet, String displayName) throws Exception 
   {
      // Hands the page, kRegExPattern and the site charset to the inherited GetURLs, together with
      // the caller's list and set.
      GetURLs(inUrlList, inUrlSet, inBufferString, kRegExPattern, "ISO-8859-2");
   }

   // Returns true if this is last page
   public boolean IsLastPage(int inResultsCount, String pageBuffer, String displayName, boolean isNextPage) throws Exception 
   {
      boolean llContinue = false;

      boolean llEmpty = pageBuffer.length() == 0;
      // A non-empty page with a result count of 0 is treated as an error, not as a last page, so
      // paging stops with an exception instead of ending quietly.
      if (llEmpty == false && inResultsCount == 0)
      {
         throw new Exception("Empty result array.");
      }

      // True when the page is empty or no next page exists. An empty page gives true; a non-empty
      // page with 5 results and isNextPage true gives false; the same page with isNextPage false
      // gives true.
      llContinue = (llEmpty || (isNextPage == false));

      return llContinue;
   }

   // Returns Gooru name
   public String GetName()
   {
      return kName;
   }
   
   public ImageIcon GetImage(String displayName)
   {
	  String lsImagePath = null;
	   
	   // A null name selects the default icon; any other name goes through the per-name cache.
	   if (displayName == null)
	   {
		   if (mImage == null)
		   {
			   mImage = GetImageIcon(kImagePath);	   
		   }
		   
		   return mImage;
	   }
	   else
	   {
		   // Hashtable.get returns null for a name the constructor did not register, so such a
		   // name reaches GetImageIcon with a null path.
		   lsImagePath = (String)mImagePaths.get(displayName);
		   
		   ImageIcon loIcon = (ImageIcon)mImageObjects.get(displayName);
		   
		   if (loIcon == null)
			{
			   loIcon = GetImageIcon(lsImagePath);
			   // With the icon cached, GetImageIcon runs once per display name until a new
			   // instance replaces mImageObjects.
			   mImageObjects.put(displayName, loIcon);
			}
		   
		   // Returns the image for the sub-search engine Name
		   return loIcon;
	   }
   }
   
   public String GetEncoding()
   {
      // GetQuery encodes through this method, while GetQueryURL and GetURLsFromPage repeat the
      // same literal themselves.
      return "ISO-8859-2";
   }
   
   public String GetImageName(String displayName)
   {
	   // Hashtable.get throws NullPointerException for a null name and returns null for an
	   // unregistered one.
	   return (String)mImagePaths.get(displayName);
   }
   
   public boolean IsUpdateAvailable()
   {
	   return true;
   }

   public URL GetQueryURL(String query, int page, String displayName, Object params)
   {
	   // This variant ignores its arguments and always returns null; GetQuery builds the
	   // option-aware URL instead.
	   return(null);
   }
   
   public URL GetQuery(String query, String displayName, HashMap params, int page) throws MalformedURLException 
   {
      SELangCountryParam laLangCountry = null;
      
	   String lsQuery = null;
      
	   // params must be non-null, since it is read without a check. A missing LANG_SEARCH entry
	   // leaves laLangCountry null, and the language then defaults to pl below.
	   laLangCountry = (SELangCountryParam)params.get(LANG_SEARCH);
      
	   try
	   {
	     // If the charset is unsupported the raw query is used, so encoding never makes this
	     // method throw.
	     lsQuery = URLEncoder.encode(query, GetEncoding());
	   }
	   catch(UnsupportedEncodingException loEx)
	   {
	     lsQuery = query;
	   }
	   
      String loUrlQuery = mSEURL;
      
      // Only page 0 gets parameters; other pages return the site root.
      if (page == 0)
      {
         loUrlQuery += "/index.php?search=Szukaj&fa=1";
         
         // Example: query kot with no ZERO entry in params gives mSEURL +
         // "/index.php?search=Szukaj&fa=1&PHRASE=kot&lang=pl".
         loUrlQuery += GetExtraQuery(lsQuery, params);
         
         // The chosen language is sent only when the option is present and switched on; otherwise
         // pl is sent, so page 0 always carries a lang field.
         if (laLangCountry != null && laLangCountry.GetSearchInLanguage())
   	     {
   	    	 loUrlQuery += "&lang=" + laLangCountry.GetSearchLanguage();
   	     }
		 else
		 {
			 loUrlQuery += "&lang=" + "pl";
		 }
      }
   
      return new URL(loUrlQuery);      
   }
   
   // This method returns the extra query strings specific to this search engine
   private String GetExtraQuery(String query, HashMap params)
   {
	   String lsQuery = "";
	   
       SEParameter loFirstParam = (SEParameter)params.get(ZERO);
       
       // Without a first option the query goes into PHRASE, and the other options are never read.
       if (loFirstParam == null)
       {
    	   lsQuery = "&PHRASE=" + query;
    	   
    	   return lsQuery;
       }
       
       // Once ZERO is present, ONE and TWO are dereferenced without a null check, so all three
       // must be in params.
       StringBuffer loQueryBuffer = new StringBuffer();
       
       // The first option picks the field that carries the query: 0 PHRASE, 1 sp, 2 sa, 3 se. Any
       // other index adds no query field at all.
       switch(loFirstParam.GetSelectedIndex())
       {
          case 0:
          {
             loQueryBuffer.append("&PHRASE=" + query);
    	     break;
          }
    	  case 1:
    	  {
    		loQueryBuffer.append("&sp=" + query);
    		break;
    	  }	  
    	  case 2:
    	  {
    		 loQueryBuffer.append("&sa=" + query);
    		 break;  
    	  }
    	  case 3:
    	  {
    		 loQueryBuffer.append("&se=" + query); 
    		 break;
    	  }
       }
       
       SEParameter loSecondParam = (SEParameter)params.get(ONE);
       
       // The second option maps indexes 0 to 2 straight to si=0 to si=2; any other index adds
       // nothing.
       switch(loSecondParam.GetSelectedIndex())
       {
          case 0:
          {
        	 loQueryBuffer.append("&si=0"); 
    	     break;
          }
    	  case 1:
    	  {
    		loQueryBuffer.append("&si=1"); 
    		break;
    	  }	  
    	  case 2:
    	  {
    		 loQueryBuffer.append("&si=2");
    		 break;  
    	  }
       }
       
       SEParameter loParamThird = (SEParameter)params.get(TWO);
       
       // The third option sets drt to 0 or 1 and sends the option text as drp, trimmed but not
       // URL-encoded. Indexes 1, 2, 0 with text " abc " give &sp=kot&si=2&drt=0&drp=abc.
       switch(loParamThird.GetSelectedIndex())
       {
          case 0:
          {
    	     loQueryBuffer.append("&drt=0&drp=" + loParamThird.GetParamText().trim());
    	     break;
          }
    	      
    	  case 1:
    	  {
    		 loQueryBuffer.append("&drt=1&drp=" + loParamThird.GetParamText().trim());  
        	 break;
    	  }
       }
       
       lsQuery = loQueryBuffer.toString();
	   
	   return lsQuery;
   }
   
   public HashMap GetQueryParameters(String name)
   {
	   HashMap loParameters = new HashMap();
	   
	   // Built on the first call; every later call returns the same map, so a change one caller
	   // makes to it is seen by all later callers.
	   if (mSEParameters == null)
	   {
		   BuildSEParameters();
	   }
	   
	   loParameters = mSEParameters;	   
	   
	   return loParameters;
   }
   
   // This method returns the description string for a given parameter
   public String GetParameterDescription(String key, int paramIndex)
   {
	   // Indexes 0 to 2 each map to one resource-bundle message key; any other index returns null.
	   switch(paramIndex)
	   {
	       case 0:
	       {
		     return Message.Arg(GetResourceBundle(), "search.using"); 
	       }
	       case 1:
	       {
	    	 return Message.Arg(GetResourceBundle(), "search.text.in");  
	       }
	       case 2:
	       {
	    	 return Message.Arg(GetResourceBundle(), "google.domain.filter");  
	       }
	   }
	   
	   return null;
   }
   
   // This method returns the description string for the value of a given parameter
   public String GetValueDescription(String name, int paramIndex, int valIndex)
   {
	   // Value labels per option: four for option 0, three for option 1 and two for option 2.
	   // These are the same counts as the value lists BuildSEParameters stores under ZERO, ONE and
	   // TWO.
	   switch(paramIndex)
	   {
	       case 0:
	       {
	    	   switch(valIndex)
	    	   {
	    	      case 0:
	    	      {
	    	    	 return Message.Arg(GetResourceBundle(), "all.words"); 
	    	      }
	    	      case 1:
	    	      {
	    	    	 return Message.Arg(GetResourceBundle(), "exact.phrase");  
	    	      }
	    	      case 2:
	    	      {
	    	    	 return Message.Arg(GetResourceBundle(), "any.word");
	    	      }
	    	      case 3:
	    	      {
	    	    	  return Message.Arg(GetResourceBundle(), "none.of.words");
	    	      }
	    	   }
	       }
	       case 1:
	       {
	    	   switch(valIndex)
	    	   {
	    	      case 0:
	    	      {
	    	    	 return Message.Arg(GetResourceBundle(), "text.anywhere"); 
	    	      }
	    	      case 1:
	    	      {
	    	    	 return Message.Arg(GetResourceBundle(), "text.in.title");  
	    	      }
	    	      case 2:
	    	      {
	    	    	 return Message.Arg(GetResourceBundle(), "text.in.body");
	    	      }
	    	   }  
	       }
	       case 2:
	       {
	    	   switch(valIndex)
	    	   {
	    	      case 0:
	    	      {
	    	    	  return Message.Arg(GetResourceBundle(), "only");
	    	      }
	    	      case 1:
	    	      {
	    	    	 return Message.Arg(GetResourceBundle(), "dont"); 
	    	      }
	    	   }  
	       }
	   }
	   
	   return null;
   }
   
   public int GetMaxParameterIndex()
   {
	   return 3;
   }
   
   // Returns the type descriptor of the given parameter
   public int[] GetParameterType(int paramIndex)
   {
	   // Descriptor arrays for options 0 to 2; any other index returns null.
	   switch(paramIndex)
	   {
          case 0:
          {
        	 return new int[]{0,1}; 
          }
          case 1:
          {
        	 return new int[]{0,1}; 
          }
          case 2:
          {
        	 return new int[]{1,0,2};
          }
	   }
	   
	   return null;
   }
   
   public void BuildSEParameters()
   {	
	   // Each key maps to the value indexes its option accepts: four under ZERO, three under ONE,
	   // two under TWO and two under FOUR. Calling this again replaces the whole map.
	   mSEParameters = new HashMap();
	   
	   ArrayList loList = new ArrayList();
	   
	   loList.add(ZERO);
	   loList.add(ONE);
	   loList.add(TWO);
	   loList.add(THREE);
	   
	   mSEParameters.put(ZERO, loList);
	   
	   ArrayList loParamSecond = new ArrayList();
	   
	   loParamSecond.add(ZERO);
	   loParamSecond.add(ONE);
	   loParamSecond.add(TWO);
	      
	   mSEParameters.put(ONE, loParamSecond);
	  
	   ArrayList loParamThird = new ArrayList();
	   
	   loParamThird.add(ZERO);
	   loParamThird.add(ONE);
	   
	   
	   mSEParameters.put(TWO, loParamThird);
	   
	   ArrayList loParamFour = new ArrayList();
	   
	   loParamFour.add(ZERO);
	   loParamFour.add(ONE);
	   
	   mSEParameters.put(FOUR, loParamFour);
   }
   
   
	// Returns a list of predefined country
	public ArrayList GetCountries()
	{
		// This engine offers no country list; callers get null.
		return null;
	}	
	
	// Returns a list of predefined language
	public ArrayList GetLanguages()
	{
		ArrayList loList;

		// Cached after the first call; the same list instance comes back each time, so a caller's
		// edits to it persist.
		if (mLanguages != null)
		{
			return mLanguages;
		}

		loList = new ArrayList();

		// add defined language values
		loList.add("en");
		loList.add("pl");

		mLanguages = loList;

		return mLanguages;
	}
	
	// Returns the display string for a given countryCode
	public String GetDisplayCountryString(String countryCode)
	{
		// Delegates to the lookup inherited from SearchEngine.
		return GetDisplayCountryStringSE(countryCode);
	}
	
	// Returns the display string for a given languageCode
	public String GetDisplayLanguageString(String languageCode)
	{
		return GetDisplayLanguageStringSE(languageCode);
	}
}
