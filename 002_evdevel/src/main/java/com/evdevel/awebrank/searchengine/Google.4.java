package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

public class Google extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEngine3, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4, ISearchEngineWithLocalSettings, ISearchEngineBan
{
	/**
	 * This map is static, so all instances share it, and the data center and locale loops write
	 * into it.
	 */
	private static Hashtable mDefaultLanguages;
	
	/**
	 * These are the selectable result counts per page, shared by every engine that is neither an
	 * image nor a local engine.
	 */
	private static int mPageOptions[] = {10,20,30,50,100};

	private static Hashtable mPrefixHash;
	private Hashtable mLocales;
 
	
	/**
	 * Each data center is registered with the Google image, English, the United States, category
	 * "gen", and both search-in-country and search-in-language set to false.
	 */
	private void InitializeGoogleDataCenters()
	{
		int i;
		
		
		for (i = 0; i < kGoogleDataCenters.length; i++) {
			this.mImagePaths.put(kGoogleDataCenters[i], "com/evdevel/awebrank/searchengine/google.gif");
			mDefaultLanguages.put(kGoogleDataCenters[i], "en");
			String languages[] ={"en"};

			String countries[] ={"us"};

			mProperties.put(kGoogleDataCenters[i],new SearchEngineProperties(countries,languages,"gen",false,false));
			
		}
	}


	public String GetDisplayName(String engineName) {
		// The display name from GetDisplayName1 is decorated with the first configured language
		// and country of the engine.
		return AddLanguageCountryToDisplayName(GetDisplayName1(engineName),engineName,GetLanguage(engineName)[0],GetCountry(engineName)[0]);
	}


	/**
	 * The branches are tested in order, and several use startsWith on overlapping prefixes. For
	 * example, "Google.AdWords.local" must be matched before the generic "Google.AdWords" branch,
	 * and the AdWords ch, ca and be branches must come before it too. Reordering them changes
	 * which name is returned.
	 */
	public String GetDisplayName1(String engineName) {
		if(engineName.equals("Google.blog")){
			return "Google Blog";
		}else if(engineName.startsWith("Google.blog.de")){
			return GetDisplayName("Google Blog",GetCountry(engineName)[0]);
		}else if(engineName.equals("Google.Accessible")){
			return "Google Accessible";
		}else if(engineName.equals("Google.Scholar")){
			return "Google Scholar";
		}else if(engineName.equals("Google.Mobile")){
			return "Google Mobile";
		}else if(engineName.equals("Google.Mobile.Web")){
			return "Google Mobile (Web)";
		}else if(engineName.equals("Google.Mobile.Fr")){
			return "Google Mobile France";
		}else if(engineName.equals("Google.Mobile.Fr.Web")){
			return "Google Mobile France (Web)";
		}else if(engineName.equals("Google.Mobile.Uk")){
			return "Google Mobile UK";
		}else if(engineName.equals("Google.Mobile.Uk.Web")){
			return "Google Mobile UK (Web)";
		}else if(engineName.equals("Google.Mobile.Es")){
			return "Google Mobile Spain";
		}else if(engineName.equals("Google.Mobile.Es.Web")){
			return "Google Mobile Spain (Web)";
		}else if(engineName.equals("Google.Mobile.De")){
			return "Google Mobile Germany";
		}else if(engineName.equals("Google.Mobile.De.Web")){
			return "Google Mobile Germany (Web)";
		}else if(engineName.equals("Google.Mobile.It")){
			return "Google Mobile Italy";
		}else if(engineName.equals("Google.Mobile.It.Web")){
			return "Google Mobile Italy (Web)";
		}else if(engineName.equals("Google.Mobile.Jp")){
			return "Google Mobile Japan";
		}else if(engineName.equals("Google.Mobile.Jp.Web")){
			return "Google Mobile Japan (Web)";
		}else if(engineName.equals("Google.base")){
			return "Google Base";
		}else if(engineName.equals("Google.unfiltered")){
			return "Google Unfiltered";
		}else if(engineName.equals("Google.video")){
			return "Google Video";
		}else if(engineName.equals("Google.image")){
            return "Google Images";
        }else if(engineName.equals("Google.images.de")){
        	return "Google Images Germany";
        }else if(engineName.equals("Google.images.es")){
        	return "Google Images Spain";
        }else if(engineName.equals("Google.images.jp")){
        	return "Google Images Japan";
        }else if(engineName.startsWith("Google.local")){
			// This requires the engine name to be a key in mLocales. The local engines are added
			// there and registered in GetSubSearchEngineList.
			LocalObject localEngine = (LocalObject)mLocales.get(engineName);
			return "Google Local "+localEngine.GetName();
		}else if(engineName.startsWith("Google.AdWords.local")){
			LocalObject localEngine = (LocalObject)mLocales.get(engineName);
			return "Google Adwords Local "+localEngine.GetName();
		}else if(engineName.startsWith("Google.News")){
			if(engineName.equals("Google.News")){
				return "Google News";
			}		
			ResourceBundle rs = GetResourceBundle();
			return "Google News "+rs.getString("country."+GetCountry(engineName)[0]);
		}else if(engineName.startsWith("Google.bd")){
			ResourceBundle rs = GetResourceBundle();
			return "Google "+rs.getString("country."+GetCountry(engineName)[0]);
		}else if(engineName.startsWith("Google.Arabic")){
			ResourceBundle rs = GetResourceBundle();
			return "Google "+rs.getString("language.ar");
        }else  if(engineName.startsWith("Google.french") ||
        		engineName.startsWith("Google.swedish") ||
        		engineName.startsWith("Google.spanish") ||
        		engineName.startsWith("Google.portuguese") || 
        		engineName.startsWith("Google.italian") || 
        		engineName.startsWith("Google.german") || 
        		engineName.startsWith("Google.singhalese") ||
        		engineName.startsWith("Google.tamil")){
    		ResourceBundle rs = GetResourceBundle();
    		return "Google "+rs.getString("language."+GetLanguage(engineName)[0]);
    	}else if(engineName.startsWith("Google.ke.kiswahili")){
    		ResourceBundle rs = GetResourceBundle();
    		return "Google Kenya ("+rs.getString("language."+GetLanguage(engineName)[0])+")";
    	}else if(engineName.startsWith("Google.is.en")){
    		ResourceBundle rs = GetResourceBundle();
    		return "Google Iceland ("+rs.getString("language."+GetLanguage(engineName)[0])+")";
    	}else if(engineName.startsWith("Google.et.en")){
    		ResourceBundle rs = GetResourceBundle();
    		return "Google Ethyopia ("+rs.getString("language."+GetLanguage(engineName)[0])+")";
    	}else if(engineName.startsWith("Google.ba.sr")){
    		ResourceBundle rs = GetResourceBundle();
    		return "Google Bosnia Herzegowina ("+rs.getString("language."+GetLanguage(engineName)[0])+")";
    	}else if(engineName.startsWith("Google.ba.hr")){   		
    		ResourceBundle rs = GetResourceBundle();
    		return "Google Bosnia Herzegowina ("+rs.getString("language."+GetLanguage(engineName)[0])+")";
    	}else if(engineName.startsWith("Google.lu.fr")){    		
    		ResourceBundle rs = GetResourceBundle();
    		return "Google Luxemburg ("+rs.getString("language."+GetLanguage(engineName)[0])+")";
    	}else if(engineName.equals("Google.Directory")){
    		return "Google Directory";
    	}else if(engineName.indexOf("Google") ==-1){
    		return "Google Data Center ("+engineName+")";
    	}else if(engineName.startsWith("Google.AdWords.ch")){
    		ResourceBundle rs = GetResourceBundle();
    		return GetDisplayName("Google AdWords",GetCountry(engineName)[0])+" "+rs.getString("language."+GetLanguage(engineName)[0]);
    	}else if(engineName.startsWith("Google.AdWords.ca")){
    		ResourceBundle rs = GetResourceBundle();
    		return GetDisplayName("Google AdWords",GetCountry(engineName)[0])+" "+rs.getString("language."+GetLanguage(engineName)[0]);
    	} else if(engineName.equals("Google.com.tw ")){
    		ResourceBundle rs = GetResourceBundle();
    		return GetDisplayName("Google",GetCountry(engineName)[0]) + " "+rs.getString("language."+GetLanguage(engineName)[0]);
    	}else if(engineName.startsWith("Google.AdWords.be") || engineName.startsWith("Google.AdWords.spanish")){
    		ResourceBundle rs = GetResourceBundle();
    		return GetDisplayName("Google AdWords",GetCountry(engineName)[0])+" "+rs.getString("language."+GetLanguage(engineName)[0]);
    	}else if(engineName.startsWith("Google.AdWords") && !engineName.equals("Google.AdWords.spanish")){
    		return GetDisplayName("Google AdWords",GetCountry(engineName)[0]);
    	}else if(engineName.startsWith("Google.mu.fr")){
    		String prefix = GetDisplayName("Google",GetCountry(engineName)[0]);
    		ResourceBundle rs = SearchEngine.GetResourceBundle();
    		return prefix+" "+rs.getString("language."+GetLanguage(engineName)[0]);
    	}
    	
    	String s;
    	
    	// base name: the first word of the engine group name
    	if ("Google Engines".startsWith(" ")){
    		s = "Google Engines".substring(1);
    	}else{
    		s = "Google Engines".substring(0, "Google Engines".indexOf(" "));
    	}
       	
    	String newEngineName = engineName;
        	
    	// Names without a dot keep the raw engine name. Dotted names are rendered as "Google" plus
    	// the country.
    	if (engineName.indexOf(".") != -1){
    		newEngineName = GetDisplayName(s,GetCountry(engineName)[0]);
    	}
    		
    	String suffix = GetCountry(engineName)[0];
    	// For these four country codes the country alone does not pick one entry, so the language
    	// name is appended. For example, "ch" with "fr" gets the French language label added.
    	if(suffix.compareTo("ch") == 0 || suffix.compareTo("ca") == 0
    			|| suffix.compareTo("be") == 0 || suffix.compareTo("ma") == 0) {
    		ResourceBundle rs = SearchEngine.GetResourceBundle();
    		newEngineName = newEngineName+" "+rs.getString("language."+GetLanguage(engineName)[0]);
    	}
    	return newEngineName;
	}


	public String GetCategory(String engineName) {
		return ((SearchEngineProperties)mProperties.get(engineName)).getCategory();
		
	}


	/**
	 * This and the other getters expect the engine to be registered in mProperties. Only
	 * GetCountry checks for a missing entry, and it returns null in that case.
	 */
	public String[] GetLanguage(String engineName) {
		return ((SearchEngineProperties)mProperties.get(engineName)).getLanguage();
	}


	public String[] GetCountry(String engineName) {
		SearchEngineProperties searchEngineProperties =
			(SearchEngineProperties)this.mProperties.get(engineName);
		if (searchEngineProperties == null)
			return null;

		return searchEngineProperties.getCountry();
	}


	public boolean GetSearchInCountry(String engineName) {
		return ((SearchEngineProperties)mProperties.get(engineName)).isSearchInCountry();
	}


	public boolean GetSearchInLanguage(String engineName) {
		return ((SearchEngineProperties)mProperties.get(engineName)).isSearchInLanguage();
	}


	public ArrayList GetSubSearchEngineList() {
		// The list is built once and then cached. Locales added to mLocales after the first call
		// do not appear in it.
		if (mSubSearchEngineList == null){
			
			if (mLocales != null){
				Set set = mLocales.keySet();
				for (Iterator iterator = set.iterator(); iterator.hasNext();) {
					String engineName = (String) iterator.next();
				
					this.mImagePaths.put(engineName, "com/evdevel/awebrank/searchengine/google.gif");
					mDefaultLanguages.put(engineName, "en");
					AddSubSearchEngine(engineName, "com/evdevel/awebrank/searchengine/google.gif", "en", "us", false, false, "gen");
					// Every local engine shares the same host prefix.
					mPrefixHash.put(engineName, "local.google.com");
				}
			}
				
			mSubSearchEngineList = new ArrayList();
			// The list is taken from the keys of mImagePaths, so an engine appears only if an
			// image path was stored for it. Hashtable enumeration gives no fixed order.
			Enumeration enumeration = mImagePaths.keys();
			while (enumeration.hasMoreElements()) {
				mSubSearchEngineList.add(enumeration.nextElement());
				
			}
		}
		return mSubSearchEngineList;
	}


	public int[] GetPageOptions(String engineName) {
		// Image searches offer only the single size 21. Local and AdWords local searches offer
		// only 10. Every other engine shares mPageOptions.
		if(engineName.startsWith("Google.image")){
			int pg[] = {21};
			return pg;
		}else if(engineName.startsWith("Google.local") ||  engineName.startsWith("Google.AdWords.local")){
			int pg[] = {10};
			return pg;
		}else{
			return mPageOptions;
		}
	}


	public URL GetQueryURLForPageN(Query query, int pageNr, String engineName) throws MalformedURLException, UnsupportedEncodingException {
		// The country and language option defaults to the one stored for this engine.
		return GetQueryURLForPageN(query, pageNr, engineName,SearchEngine.GetSECountryLanguageOption(this, engineName));
	}


	public URL GetQueryURLForPageN(Query query, int pageNr, String engineName, int option) throws MalformedURLException, UnsupportedEncodingException {
		// The base URL is always built for page 0 with the last flag set to true. The plain
		// GetQueryURL overload passes false instead.
		URL res1 = GetQueryURL(query,0, engineName, option, true);
		if(res1 == null){
			return null;
		}
			
		// Page 0 and page 1 both return the base URL unchanged. A null base URL is passed back as
		// null before any offset is added.
		if(pageNr<=1){
			return res1;
		}
		
		String st = res1.toString();
		// The page offset assumes 10 results per page whatever page size was chosen, so page 3
		// gives "&start=20". It is appended as an extra query parameter, so the base URL is
		// expected to already contain a "?".
		st = st + "&start=" + (pageNr-1) * 10;
		
		return new URL(st);
	}


	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition( position,10);
	}


	public URL GetQueryURL(Query query, int pageNo, String engineName) throws MalformedURLException, UnsupportedEncodingException {
		return GetQueryURL(query,pageNo, engineName,SearchEngine.GetSECountryLanguageOption(this, engineName),false);
	}
}
