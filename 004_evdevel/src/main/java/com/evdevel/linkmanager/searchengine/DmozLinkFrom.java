/*
 * Extracts DMOZ directory category names for a domain from DMOZ search result pages and finds the
 * link to the next page. GetURLForDomain starts a search by clearing the inherited category list
 * and returning the first page URL. Each page is then passed to Parse, which adds new names to
 * that list and sets the inherited mNext to the next page URL or null.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DmozLinkFrom extends AbstractLinkFromDirectory {

	private static final String kCategoryRegEx = "<li>\\s*<a\\s+href=\"[^\"]*?\">" +
												  "(?:<strong>)*(.*?)(?:</strong>)*</a>";
	private static final String kSEURL = "http://search.dmoz.org/";
	private static final String kURL = "http://search.dmoz.org/search?start=0&type=more&all=no&q=";
	private static final String kNextRegEx = "<body.*href=\"([^\"]*?)\">more\\.\\.\\.</a>";
	private static final String kName = "DMOZ";
	private static final String kSplit = "Open Directory Categories(.*?)</html>";

	public DmozLinkFrom() {
		super();
		
		SetName(kName);

	}

	/**
	 * Only the part after the "Open Directory Categories" heading is scanned for names. Strong
	 * tags around a name are dropped, the text is trimmed, and names already in the list are
	 * skipped. The list is created only when a first name is found, so it can stay null.
	 */
	public void Parse(String strHTML) {
		Pattern pattern = GetPattern(kSplit);
		Matcher matcher = pattern.matcher(strHTML);
		
		String strNextCategories = null;
		if (matcher.find()) {
			strNextCategories = matcher.group(1);
			
			Pattern categoryPattern = GetPattern(kCategoryRegEx);
			Matcher m = categoryPattern.matcher(strNextCategories);
			
			while(m.find()) {
				if (mCategories == null) mCategories = new ArrayList();
				
				
				String strCat = m.group(1).trim();
				if (!mCategories.contains(strCat))
					mCategories.add(strCat);

				
			}
			
			// The next link is searched in the whole page. The greedy "<body.*" selects the last
			// "more..." link, and its href is appended to kSEURL. A page without the heading
			// leaves the categories unchanged and sets mNext to null.
			Matcher next = GetPattern(kNextRegEx).matcher(strHTML);
			if (next.find()) 
				mNext = kSEURL + next.group(1);	
			else mNext = null;
		}
		else mNext = null;
	}

	public String GetURLForDomain(String domain) {
		mCategories = null;
		return kURL+domain;
	}
	
	/**
	 * Reads a local file line by line, restoring the newlines, and prints each section the split
	 * pattern captures, followed by a separator line. Any exception ends the run with no message.
	 */
	public static void main(String[] args) {
		String strSplit = "Open Directory Categories(.*?)</html>";
		
		 try {
	        BufferedReader f = new BufferedReader(new InputStreamReader(
	                new FileInputStream("c:/dmoz.txt")));
	        StringBuffer buf = new StringBuffer();
	        String line;
	        while ((line = f.readLine()) != null) {
	            buf.append(line + "\n");
	        }
	        String s = buf.toString();
	        
	        String source = s;
			Pattern pattern = GetPattern(strSplit);
			Matcher matcher = pattern.matcher(source);
			
			
			while (matcher.find()) {
				System.out.println(matcher.group(1));
				System.out.println("============================");
			}
		
		  
	      f.close();
		 }
	     catch (Exception ex) {}
		
	}
}
