/*
 * Pairs a short engine name with a display name. toString and the sort order use only the display
 * name.
 */
package com.evdevel.keywordanalyzer.overview;

public class SearchEngine
	implements Comparable
{
	private String seName;
	private String displayName;
	
	public SearchEngine(String seName, String displayName)
	{
		this.seName = seName;
		this.displayName = displayName;
	}
	
	public String getSeName() 
	{
		return seName;
	}
	
	public String getDisplayName()
	{
		return displayName;
	}
	
	public String toString()
	{
		return displayName;
	}

	/**
	 * Returns 0 when the argument is not a SearchEngine or when either display name is null, so
	 * such entries compare as equal to anything.
	 */
	public int compareTo(Object o) 
	{
		int i =0;
		if(o instanceof SearchEngine)
		{
			if(this.displayName!= null)
			{
				String sDisplay = ((SearchEngine)o).displayName;
				if(sDisplay != null)
					i = this.displayName.compareTo(sDisplay);
				
			}
		}

		return i;
	}
	
}
