/*
 * Reads three traffic figures for a site from an analytics page. GetURL builds the page address
 * for a site, and each getter runs its label pattern over the fetched content. The captured value
 * is turned into a long through GetSearchResults. A getter returns -1 both when its label is
 * absent and when the value holds no parseable digits.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * This class extracts data from compete.com data of sites
 *
 */

public class CompeteRank implements ICompeteRank {

	
	/**
	 * Each pattern finds its label, then lazily skips to the nearest following number-value div
	 * and captures that div's text; DOTALL lets the skip cross lines.
	 */
	private static final String kExtractRank = "Compete Rank</div>.*?<div class=\"number value\">(.*?)</div>"; 
	private static final String kExtractVisits = "Visits</div>.*?<div class=\"number value\">(.*?)</div>"; 
	private static final String kExtractUniqueVisitors = "Unique Visitors</div>.*?<div class=\"number value\">(.*?)</div>"; 
	private static final Pattern kExtractRankPattern = Pattern.compile(kExtractRank,Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	private static final Pattern kExtractVisitsPattern = Pattern.compile(kExtractVisits,Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	private static final Pattern kExtractUniqueVisitorsPattern = Pattern.compile(kExtractUniqueVisitors,Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	
	
	public String GetURL(String site) {
		return new StringBuffer("http://siteanalytics.compete.com/").append(site).append("/?metric=rank").toString();
	}

	/**
	 * Only the first match counts, and pEncoding is not used; the other two getters work the same
	 * way.
	 */
	public long GetCompeteRank(StringBuffer pContent,String pEncoding) {
		
		Matcher lExtractResults = kExtractRankPattern.matcher(pContent);
		
		if ( lExtractResults.find() ) {
			return GetSearchResults(lExtractResults.group(1));
		}
		
		return -1;
	}
	
	public long GetUniqueVisitors(StringBuffer pContent,String pEncoding) {
		
		Matcher lExtractResults = kExtractUniqueVisitorsPattern.matcher(pContent);
		
		if ( lExtractResults.find() ) {
			return GetSearchResults(lExtractResults.group(1));
		}
		
		return -1;
	}
	
	public long GetVisits(StringBuffer pContent,String pEncoding) {
		
		Matcher lExtractResults = kExtractVisitsPattern.matcher(pContent);
		
		if ( lExtractResults.find() ) {
			return GetSearchResults(lExtractResults.group(1));
		}
		
		return -1;
	}
	
	
	/**
	 * Keeps only the ASCII digits and parses them: "1,234" gives 1234 and "12.5%" gives 125. With
	 * no digits, or more digits than a long holds, parseLong throws and -1 is returned, the same
	 * value as for a missing label.
	 */
	protected long GetSearchResults(String pSearchResults) {
		StringBuffer lSB = new StringBuffer(pSearchResults.length());
    	for (int i=0;i<pSearchResults.length();++i) {
    		if (pSearchResults.charAt(i)>='0' && pSearchResults.charAt(i)<='9') {
    			lSB.append(pSearchResults.charAt(i));
    		}
    	}
    	try {
    		return Long.parseLong(lSB.toString());
    	}
    	catch (Exception lE) {
    	}
    	return -1;
    }

}
