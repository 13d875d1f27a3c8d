package com.evdevel.util.whois;

import java.util.Vector;

/**
 * Does Whois lookups on .org domains
 *
 */
public class OrgWhois extends WhoisBase {
	/** Domain suffixes queried by this object */
	private final String[] suffixes = new String[] {".org"};
	
	/** Whois server URL */
	private final static String whoisServer = "whois.publicinterestregistry.net";
	
	/** Pattern to match when searching for creation date */
	private static final String createdPattern = "Created On[:]\\s*(.*?)\\s+";

	/** Pattern to match when searching for update date */
	private static final String updatedPattern = "Last Updated On[:]\\s*(.*?)\\s+";
	
	/** Pattern to search when searching for expiration date */
	private static final String expiryPattern = "Expiration Date[:]\\s*(.*?)\\s+";
	
	/** Pattern to search when searching for contact names */
	private static final String contactNamePattern = "(?:Registrant|Admin|Tech)\\s+Name[:](.*?)\n";
	
	/** Date format used by this register */
	private static final String dateFormat = "dd-MMM-yyyy";
	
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
					// The second dot ends the registrable name; the label before it is not sent.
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
		createdRaw = extractField(createdPattern, true, whoisText); 
		updatedRaw = extractField(updatedPattern, true, whoisText);
		expiresRaw = extractField(expiryPattern, true, whoisText);
		
		// Each text is trimmed before parsing, so extract must not return null here for the lookup
		// to finish.
		createdDate = parseDate(dateFormat, createdRaw.trim());
		updatedDate = parseDate(dateFormat, updatedRaw.trim());
		expiresDate = parseDate(dateFormat, expiresRaw.trim());
		
		// extract contact information
		Vector d1 = extractGroup(contactNamePattern, 0, whoisText);
		// Any "label: something@host" value counts as an e-mail, from any section of the whoisText.
		Vector d2 = extractGroup("[:]\\s+(\\S+@\\S+)\\s+", 0, whoisText);
		
		// Pairs names with e-mails separated by a space into one contact per entry.
		contacts = joinValues(d1,d2," ", true);

	}

	/* (non-Javadoc)
	 * @see WhoisQuery#getSuffixes()
	 */
	public String[] getSuffixes() {
		return suffixes;
	}
	
	public static void printDemo(String[] args){
		String domain = "slashdot.org";
		
		OrgWhois us = new OrgWhois();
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
