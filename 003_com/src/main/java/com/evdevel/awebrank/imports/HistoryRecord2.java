package com.evdevel.awebrank.imports;

/**
 * Generic record for import history strategy. 
 */
public abstract class HistoryRecord2
{
	/* Record's members */
	protected int date;
	protected String searchEngine;
	protected String keyword;
	protected String url;
	protected int position;
	/**
	 * Starts at -1 until a subclass sets it, so a record whose page is never set is later stored
	 * at page -2 and position - 1 by ProjectImporter.
	 */
	protected int page = -1;
		
	/**
	 * Returns a copy of the current history record 
	 * @return HistoryRecord2
	 * @throws Exception
	 */
	protected abstract HistoryRecord2 duplicate() throws Exception;
		/**
	 * Returns the record's date.
	 * 
	 * @return int
	 */
	public int getDate()
	{
		return date;
	}

	/**
	 * Returns the search engine of this record.
	 * 
	 * @return String
	 */
	public String getSearchEngine()
	{
		return searchEngine;
	}

	/**
	 * Sets the search engine for this record.
	 * 
	 * @param searchEngine
	 *            The search engine to set
	 */
	public void setSearchEngine( String searchEngine)
	{
		this.searchEngine = searchEngine;
	}

	/**
	 * Returns the keyword.
	 * 
	 * @return String
	 */
	public String getKeyword()
	{
		return keyword;
	}

	/**
	 * Returns the URL for this record.
	 * 
	 * @return String
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * Sets the URL for this record.
	 * 
	 * @param url
	 *            The URL to set
	 */
	public void setUrl( String url)
	{
		this.url = url;
	}

	/**
	 * Returns the position for this record.
	 * 
	 * @return int
	 */
	public int getPosition()
	{
		return position;
	}

	/**
	 * Returns the page.
	 * 
	 * @return int
	 */
	public int getPage()
	{
		return page;
	}

	/*
	 * Used to generate a string representation of this object
	 */
	@Override
	public String toString()
	{
		return( "Date: "+getDate() + " | SE: " + getSearchEngine() + " | Key: " + getKeyword() +
				" | URL: " + getUrl() + " | Pos: " + getPosition() + " | Page: " + getPage());
	}
}
