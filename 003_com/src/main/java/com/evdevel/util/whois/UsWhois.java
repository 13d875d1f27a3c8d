package com.evdevel.util.whois;

import java.util.Vector;

/**
 * Representation of a U.S. Whois server
 *
 */
public class UsWhois extends WhoisBase {
	/** Date format for the us Whois server */
	private static final String dateFormat = "EEE MMM dd HH:mm:ss Z yyyy";
	
	/** Pattern to match creation date */
	private static final String registrationLabel = "Domain Registration Date:";
	
	/** Pattern to search when searching for last updated date */
	private static final String updatedLabel = "Domain Last Updated Date:";
	
	/** Pattern to search when searching for expiration date */
	private static final String expiryLabel = "Domain Expiration Date:";
	

	/** Whois server URL */
	private static final String whoisServer = "whois.nic.us";
	
	/** Domain suffixes queried by this object */
	private final String[] suffixes = new String[] {".us"};
	
	/* (non-Javadoc)
	 * @see WhoisQuery#lookup(java.lang.String)
	 */
	public void lookup(String domain) {
		// erase previous results
		whoisText = null;
		// Clear text fields and contacts so a failed lookup does not report data from the previous
		// domain.
		createdRaw = null;
		updatedRaw = null;
		expiresRaw = null;
		contacts = null;
		
		// remove leading "www"
		if (domain.startsWith("www.")) {
			domain = domain.substring("www.".length());
		}
		
		// The full domain is sent without trimming to two labels, using the four-argument query.
		whoisText = query(whoisServer, domain, "",2);
		System.out.println(whoisText);
		
		// extract creation date and parse it
		createdRaw = extractField(registrationLabel, false, whoisText); 
		if (createdRaw.startsWith("before")){
			// A "before ..." creation date is replaced by a fixed value.
			createdRaw = "01-Aug-1996";
		}
		updatedRaw = extractField(updatedLabel, false, whoisText);
		expiresRaw = extractField(expiryLabel, false, whoisText);
		
		// Each text is trimmed before parsing, so extract must not return null here for the lookup
		// to finish.
		createdDate = parseDate(dateFormat, createdRaw.trim());
		updatedDate = parseDate(dateFormat, updatedRaw.trim());
		expiresDate = parseDate(dateFormat, expiresRaw.trim());
	}

	/* (non-Javadoc)
	 * @see WhoisQuery#getSuffixes()
	 */
	public String[] getSuffixes() {
		return suffixes;
	}
	
	public static void printDemo(String[] args){
		String domain = "hookahbar.us";
		
		UsWhois us = new UsWhois();
		us.lookup(domain);
		Vector contacts = us.getContacts();
		
		System.out.println(us.getUpdatedDate());
		System.out.println(us.getExpiryDate());
		System.out.println(us.getCreatedDate());
		
		
		if (contacts != null){
			for (int i=0;i<contacts.size(); i++){
				String[] v = (String[])contacts.get(i);
				for (int j=0; j<v.length; j++){
					System.out.print(v[j]+" ");
				}
				System.out.println();
			}
		}
	}
	

	


}
