/*
 * Holds the key and value for one overview cell. The one-argument constructor leaves the key null,
 * and toString returns null when the value is null.
 */
package com.evdevel.keywordanalyzer.overview;

public class OverviewCell
{
	private Object key;
	private Object value;
	
	public OverviewCell(Object key, Object value)
	{
		this.key = key;
		this.value = value;
	}
	
	public OverviewCell(Object value)
	{
		this.value = value;
	}
	
	public Object getKey()
	{
		return key;
	}

	public Object getValue()
	{
		return value;
	}
	
	public String toString()
	{
		if (value == null)
			return null;
		else
			return value.toString();
	}

}
