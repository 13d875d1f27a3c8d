package com.evdevel.util.seo;

import com.evdevel.util.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ordered list of UrlMetrics entries. parseEntries appends, so repeated calls accumulate entries.
 */
public class AnchorTextList 
{
	private ArrayList entries = new ArrayList();
	
	public AnchorTextList()
	{
	}
	
	/**
	 * Sums getEuCount over entries whose lower-cased, trimmed title fuzzy-matches the phrase. For
	 * " Red  Car" the two forms passed are "red  car" and "redcar".
	 */
	public int countNewMatches(String phrase)
	{
		int count = 0;
		String lcPhrase = phrase.toLowerCase().trim();
		String nowsPhrase = lcPhrase.replaceAll("\\s+","");

		for(Iterator it = entries.iterator();it.hasNext();)
		{
			UrlMetrics entry = (UrlMetrics)it.next();
			String editedTitle = entry.getTitle().toLowerCase().trim();
			
			if(TextUtils.matchesFuzzy(editedTitle,lcPhrase,nowsPhrase))
				count+=entry.getEuCount().intValue();
		}		
		return count;
	}				
	
	/**
	 * Same matching as countNewMatches, but sums getEpCount instead.
	 */
	public int countCharMatches(String phrase)
	{
		int count = 0;
		String lcPhrase = phrase.toLowerCase().trim();
		String nowsPhrase = lcPhrase.replaceAll("\\s+","");
		
		
		for(Iterator it = entries.iterator();it.hasNext();)
		{
			UrlMetrics entry = (UrlMetrics)it.next();
			String editedTitle = entry.getTitle().toLowerCase().trim();
			if(TextUtils.matchesFuzzy(editedTitle,lcPhrase,nowsPhrase))
				count+=entry.getEpCount().intValue();
		}				
		return count;
	}				
	


	
	public AnchorTextList(String seoJson)
	{
		parseEntries(seoJson);
	}
	
	/**
	 * Parses out SEOMoz Anchor Text entries from a JSON string
	 * of API results.
	 * 
	 * @param seoJson - the JSON array returned by the API
	 * @return the number of entries parsed.
	 */
	public int parseEntries(String seoJson)
	{
		JSONArray jArray = null;
		// A JSONException leaves jArray null. The call then returns 0 and adds nothing, just as
		// for an empty array.
		try { jArray = new JSONArray(seoJson); } catch(JSONException e) { }
		
		if(jArray == null || jArray.length() == 0)
			return 0;
		
		int count = 0;
		for(int i = 0; i < jArray.length(); i++) 
		{
			// An element that fails to convert is skipped and not counted, and the remaining
			// elements still load.
			try
			{
				JSONObject jDomain = jArray.getJSONObject(i);				
				if(jDomain != null)
				{
					UrlMetrics entry = new UrlMetrics(jDomain);
					entries.add(entry);
					count++;
				}				
			}
			catch(Exception e)
			{
			}
		}
		return count;
	}

	/**
	 * Returns a textual representation of the 
	 * entry. 
	 * <br>
	 * Entries are separated by a newline.
	 * 
	 * @return a "\n" separated representation of the entries.
	 */
	@Override
	public String toString()
	{
		// An empty list gives "". Null entries are skipped, so they add no blank line.
		if(entries == null || entries.size() == 0)
			return "";

		StringBuffer buff = new StringBuffer();
		for(Iterator it = entries.iterator(); it.hasNext();)
		{
			UrlMetrics entry = (UrlMetrics)it.next();
			if(entry == null)
				continue;
			buff.append(entry.toString());
			buff.append('\n');
		}
		return buff.toString();
	}

	/**
	 * Returns the specified entry. 
	 * <br> Returns null if the internal array is null, or the 
	 * specified index is not less than the number of entries.
	 * 
	 * @param idx - the entry to retrieve
	 * @return the desired entry/
	 */
	public UrlMetrics getEntry(int idx)
	{
		// A negative idx passes this check and makes ArrayList.get throw
		// IndexOutOfBoundsException.
		if(entries != null && entries.size() > idx)
			return (UrlMetrics)entries.get(idx);
		return null;
	}

	/**
	 * returns the number of entries.
	 * 
	 * @return - the number of entries.
	 */
	public int size()
	{
		if(entries == null)
			return 0;
		return entries.size();
	}

	/**
	 * adds the entries of another set of anchor texts
	 * to our own.
	 * 
	 * @param atl - another set of anchor texts
	 */
	public void addAll(AnchorTextList atl)
	{
		if(entries == null)
			entries = new ArrayList();
		// The UrlMetrics objects are shared, not copied, so both lists then refer to the same
		// entries.
		if(atl.entries != null)
			entries.addAll(atl.entries);
	}
}
