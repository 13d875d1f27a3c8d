package com.evdevel.util.whois;

import java.util.Vector;

/**
 * Representation of an Italian Whois server
 *
 */
public class ItWhois extends WhoisBase {
	/** Domain suffixes queried by this object */
	private final String[] suffixes = new String[] {".it"};
	
	/** Whois server URL */
	private final static String whoisServer = "whois.nic.it";
	
	/** Date format for the italian Whois server */
	private static final String dateFormat = "yyyyMMdd";
	
	/** Pattern to match when searching for creation date */
	private static final String createdLabel = "created:";
	
	/** Pattern to match when searching for last updated date */
	private static final String creationLabel = "last-update:";
	
	/** Pattern to match when searching for expiration date */
	private static final String expireLabel = "expire:";
	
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
		
		int dotCount = 0;
		// go from the last character to the first
		StringBuffer sb = new StringBuffer();
		for (int i = domain.length() - 1; i >= 0; i--) {
			char c = domain.charAt(i);
			if (c == '.') {
				// stop if reached second top-level domain
				if (dotCount != 0) {
					break;
				}
				dotCount++;
				sb.append(c);
			} else {
				sb.append(c);
			}
		}
		
		// create whois name
		String name = sb.reverse().toString();
			
		whoisText = query(whoisServer, name, "");
		
		// extract creation date and parse it
		createdRaw = extractField(createdLabel, false, whoisText); 
		
		// strip a leading "before " from the creation date
		if (createdRaw.startsWith("before")) {
			// Removes "before " so the remaining value can parse as yyyyMMdd.
			createdRaw = createdRaw.substring("before ".length());
		}
		// extract last updated and expiration dates
		updatedRaw = extractField(creationLabel, false, whoisText);
		expiresRaw = extractField(expireLabel, false, whoisText);
		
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
		String domain = "governo.it";
		
		ItWhois us = new ItWhois();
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
