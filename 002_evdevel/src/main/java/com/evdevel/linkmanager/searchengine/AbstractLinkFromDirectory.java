package com.evdevel.linkmanager.searchengine;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Base for directory link sources; subclasses fill mCategories with the found links and mNext with
 * the next page address, and this class only hands them back.
 */
public abstract class AbstractLinkFromDirectory implements ILinkFromDirectory
{
	/**
	 * Sets the name to the result
	 */
	public void SetName(String aName)
	{
		this.mName = aName;
	}
	
	/**
	 * Returns the name to the results
	 */
	@Override
	public String GetName()
	{
		return mName;
	}
	
	/**
	 * Gets results
	 */
	@Override
	public Object GetLinkFromObjects()
	{
		return mCategories; 
	}

	/**
	 * Returns next page
	 */
	
	@Override
	public String GetNext()
	{
		return mNext;
	}

	protected ArrayList mCategories;
	protected String mNext;
	/**
	 * Creates a pattern given the regex
	 * @param aRegEx the regular expression to search for
	 * @return a pattern
	 */
    protected static Pattern GetPattern(String aRegEx)
    {
    	// DOTALL lets patterns span the line breaks in fetched pages, and CASE_INSENSITIVE ignores
    	// markup case.
    	return Pattern.compile(aRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    private String mName;
}
