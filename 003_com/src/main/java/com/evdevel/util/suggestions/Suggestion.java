/*
 * Holds one suggested phrase with its count; the two fields are set once in the constructor and
 * read back through the getters.
 */
package com.evdevel.util.suggestions;

import java.text.NumberFormat;

//----------------------------------------------------------------------------------

public class Suggestion
{
	protected String text;
	protected long count;
	
	//----------------------------------------------------------------------------------
	
	public Suggestion(String text, long count)
	{
		this.text = text;
		this.count = count;
	}

	//----------------------------------------------------------------------------------
	
	public String getText()
	{
		return text;
	}

	//----------------------------------------------------------------------------------
	
	public long getCount()
	{
		return count;
	}
	
	//----------------------------------------------------------------------------------
	
	public int hashCode()
	{
		// The hash comes from the text alone, so a null text throws NullPointerException here.
		return text.hashCode();
	}
	
	//----------------------------------------------------------------------------------

	public String toString()
	{
		// In an English locale, text "abc" with count 1234567 prints as "abc :\t 1,234,567".
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setGroupingUsed(true);
		return text + " :\t " + nf.format(count); 
	}

}
