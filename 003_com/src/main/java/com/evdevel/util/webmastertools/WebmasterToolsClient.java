/*
 * Works with the Google Data Webmaster Tools client: createService signs in with account
 * credentials, and listSites and listKeywords read feeds through that service and return plain
 * lists of strings. Feed URLs are a fixed base plus a path, and a site's keyword feed places the
 * URL-encoded site between the base and the keywords segment. Errors are logged through
 * AbstractApplication and become a null service, a null URL or an empty list instead of
 * exceptions; a null service makes the listing methods log and return an empty list.
 */
package com.evdevel.util.webmastertools;

import com.evdevel.AbstractApplication;
import com.google.gdata.client.webmastertools.WebmasterToolsService;
import com.google.gdata.data.webmastertools.Keyword;
import com.google.gdata.data.webmastertools.KeywordsFeed;
import com.google.gdata.data.webmastertools.SitesEntry;
import com.google.gdata.data.webmastertools.SitesFeed;
import com.google.gdata.util.AuthenticationException;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

//----------------------------------------------------------------------------------

public class WebmasterToolsClient
{
	private static final String feedsBaseUrl = "http://www.google.com/webmasters/tools/feeds/";
	private static final String sitesPath = "sites/";
	private static final String keywordsPath = "/keywords/";

	//----------------------------------------------------------------------------------

	private static URL sitesFeedUrl() {
		try {
			return new URL(feedsBaseUrl + sitesPath);
		} catch (MalformedURLException ex) {
			return null;			
		}
	}
	
	//----------------------------------------------------------------------------------

	private static URL keywordsFeedUrl(String rootUrl) {
		try {
			// Adding the slash makes a site given with or without one map to the same feed;
			// encoding turns ':' and '/' into %3A and %2F, so the whole site URL fits in one path
			// segment.
			if (!rootUrl.endsWith("/"))
				rootUrl = rootUrl.concat("/");
			return new URL(feedsBaseUrl + URLEncoder.encode(rootUrl, "UTF-8") + keywordsPath);
		} catch (Exception ex) {
			// A null result reaches getFeed in listKeywords, where the error is caught, logged and
			// an empty list is returned.
			return null;			
		} 		
	}

	//----------------------------------------------------------------------------------

	public static WebmasterToolsService createService(String googleAccountUsername, String googleAccountPassword)
	{
		WebmasterToolsService service = null;
		try 
		{
			// If the version lookup fails, "0" goes into the application name sent with requests.
			String vers = "0";
			try 
			{
				vers = AbstractApplication.GetAppVersion();
			} catch(Exception ex) {}					
			
			service = new WebmasterToolsService("Evdevel-AWR-" + vers);
			service.setUserCredentials(googleAccountUsername, googleAccountPassword);
		} 
		catch (AuthenticationException ex) {
			// A failed sign-in returns null; any other error is only logged, so a service built
			// before it is still returned.
			service = null;
			AbstractApplication.log(Level.INFO, "Google Webmaster Tools Authentication Error", ex);
		} 
		catch (Throwable t)
		{
			AbstractApplication.log(Level.WARNING, "Google Webmaster Tools error", t);
		}
		return service;
	}
	
	public static ArrayList listSites(WebmasterToolsService service)
	{
		ArrayList sites = new ArrayList();
		try
		{
			// Each entry's title text becomes one string in the result, in feed order.
			SitesFeed sitesFeed = service.getFeed(sitesFeedUrl(), SitesFeed.class);
			List sitesList = sitesFeed.getEntries();
			for (int i=0; i< sitesList.size(); i++) {
			  SitesEntry entry = (SitesEntry) sitesList.get(i);
			  sites.add( entry.getTitle().getPlainText() );
			}
		} catch ( Throwable t ){
			AbstractApplication.log(Level.INFO, "Cannot retrieve Google Webmaster Tools information", t);
		}
		return sites;
	}

	public static ArrayList listKeywords(WebmasterToolsService service, String siteUrl)
	{
		ArrayList keys = new ArrayList();
		URL url = keywordsFeedUrl(siteUrl);
		try 
		{
			KeywordsFeed keywordsFeed = service.getFeed(url, KeywordsFeed.class);
			// Each keyword's value becomes one string in the result, in feed order.
			List list = keywordsFeed.getKeywords();
			for (int i=0; i< list.size(); i++) {
				Keyword keyword = (Keyword) list.get(i);
				keys.add( keyword.getValue() );
			}
		} catch ( Throwable t ){
			AbstractApplication.log(Level.INFO, "Cannot retrieve Google Webmaster Tools information", t);
		}
		return keys;
	}

	
	//----------------------------------------------------------------------------------
	public static void main(String[] args)
	{	
		String username = "user";
		String password = "pass";
		WebmasterToolsService service = WebmasterToolsClient.createService(username, password);
		System.out.println("printing sites: ");
		System.out.println( WebmasterToolsClient.listSites(service) );
		
		System.out.println("printing keys for the first site: ");
		// If no sites come back, get(0) throws IndexOutOfBoundsException.
		ArrayList sites = WebmasterToolsClient.listSites(service);
		String first = (String)sites.get(0);
		System.out.println( WebmasterToolsClient.listKeywords(service, first) );
	}

}
