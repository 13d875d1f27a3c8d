package com.evdevel.util.whois;

/**
 * Interface representing access to a website ranking technology.
 */
public interface RankSource {
	/**
	 * Get URL that needs to be accessed to query for rank
	 * @param domainName The domain name to query
	 * @return URL as a String
	 */
	public String buildUrl(String domainName);
	
	/**
	 * Parse the domain rank response
	 * @param response The contents of the URL produced by {@link #buildUrl(String)}
	 */
	public void parse(String response);
	
	/**
	 * Get rank for the specified domain
	 * @return An Object representing site's rank; may be String, Integer etc,
	 * depending on implementation 
	 */
	public Object getRank();
	
	/**
	 * Get contact information for the specified domain
	 * @return An Object representing ways to contact the site
	 * one would be a E-mail etc. 
	 */
	public Object getContactInfo();
	
}
