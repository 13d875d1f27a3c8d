package com.evdevel.util.whois;

/**
 * Represents an online directory such as dmoz or yahoo, offering
 * operations such as search URL formation, parsing, result retrieval
 */
public interface DirectoryLookup {
	/**
	 * Returns the name of the directory
	 * @return The name of the directory
	 */
	public String getName();
	/**
	 * Get the URL found by the last {@link #parse}
	 * @return The URL
	 */
	public String getUrl();
	
	/**
	 * Creates the search URL for the specified query
	 * @param query The query terms
	 * @return The search URL
	 */
	public String buildSearchUrl(String query);
	
	/**
	 * Parse directory results.
	 * @param content The directory contents at the search URL. Content may be 
	 * obtained by any means (e.g. HTTP get, local file etc.)
	 */
	public void parse(String content);
	
	/**
	 * The results of a previous {@link #parse} operation.
	 * @return The results of a previous parsing operation; Each result
	 * is mean to describe a category that was found during the search for 
	 * relevant categories of the query, such as "Computers > Auto".
	 */
	public Object getResults();
	

}
