package com.evdevel.keywordanalyzer.overview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * List of SearchEngine entries with a lookup from display name to short name. A duplicate display
 * name maps to the last one added.
 */
public class OverviewSEResultList 
	extends ArrayList
{
	/*local member to be used for fast search engine se_name search 
	 * on the display name (key)*/
	private HashMap mDisplayNames = new HashMap();
	
	/**
	 * Add new SearchEngine object to the OverviewSEResultList.
	 * Overrides add method to prevent other objects than SearchEngine 
	 * to be added to the list.
	 * @param o - the Se object to add
	 * @return true if successfully added
	 */
	public boolean add(Object o)
	{
		// Non-SearchEngine objects throw ClassCastException here instead of returning false.
		return add((SearchEngine)o);
	}
	
	public boolean add(SearchEngine se)
	{
		if(se==null || (!(se instanceof SearchEngine)))
			return false;
		
		mDisplayNames.put(se.getDisplayName(),se.getSeName());
		
		return super.add(se);
	}
	
	/**
	 * Metod used to find the search engine's short name associated
	 * with the display name. The display name is used to display the
	 * search engine on the columns while the short name is used to
	 * select the search engine in the table and in navigating.
	 * @param seDisplay - the search engine's display name
	 * @return the search engine's short name
	 */
	public String GetSENameForSEDisplay(String seDisplay)
	{
		// Returns null for an unknown display name.
		return (String)(mDisplayNames.get(seDisplay));
	}
	
	public void SortByDisplayNames()
	{
		// Ordering comes from SearchEngine.compareTo, by display name.
		Collections.sort(this);
	}
}
