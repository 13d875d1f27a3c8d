package com.evdevel.util.whois;

import java.util.Date;
import java.util.Vector;
import java.util.logging.Logger;

/** Interface providing access to domain registration information */
public interface WhoisQuery {
	/**
	 * Status codes for a domain's registration state.
	 */
	public final static int STATUS_UNKNOWN = 0;
	
	public final static int STATUS_REGISTERED = 1;
	
	public final static int STATUS_EXPIRED = 2;

	/**
	 * Perform whois query on domainName
	 * @param domainName The domain name to query
	 */
	public void lookup(String domainName);
	
	/**
	 * Extract creation date from whois results
	 * @return A Date object describing the creation date of the domain, may be null
	 */
	public Date getCreatedDate();

	/**
	 * Extract last updated date from whois results
	 * @return A Date object describing the last updated date of the domain, may be null
	 */
	public Date getUpdatedDate();
	
	/**
	 * Extract expiration date from Whois results
	 * @return A Date object describing the expiration date of the domain, may be null
	 */
	public Date getExpiryDate();
	
	/**
	 * Extract contact information from Whois results
	 * @return All contact information extracted from the whois results, as a Vector of String[]. Each element in the Vector describes a 
	 * person; each element in the person String contains information about the person such as name, phone, e-mail, address etc.
	 */
	public Vector getContacts();
	
	/**
	 * The array of top level domains handled by this resolver
	 * @return The handled suffixes, such as ".org"
	 */
	public String[] getSuffixes();
	
	/**
	 * The URL associated with this resolver.
	 */
	public String getUrl();
	/**
	 * Set the logger used by this class
	 * @param log The logger
	 */
	public void setLogger(Logger log);

}
