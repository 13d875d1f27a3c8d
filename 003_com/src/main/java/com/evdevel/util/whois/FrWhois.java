package com.evdevel.util.whois;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Representation of a french Whois server
 *
 */
public class FrWhois extends WhoisBase {
	/** Domain suffixes queried by this object */
	private final String[] suffixes = new String[] {".fr"};
	
	/** Whois server URL */
	private final static String whoisServer = "whois.nic.fr";

	private static final String nserverPattern = "nserver[:](.*)";
	
	private static final String personLabel = "person:";
	
	private static final String emailLabel = "e-mail:";
	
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
			
		// No dates are parsed for this registry; only contacts are extracted.
		whoisText = query(whoisServer, name, "");
		
		// search contacts after the name server entries, if present
		Matcher m = Pattern.compile(nserverPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(whoisText);
		String searchArea = null;
		if (m.find()){
			// With DOTALL the group runs from the first name server line to the end, so contacts
			// listed before it are skipped.
			searchArea = m.group(1);
		} else {
			searchArea = whoisText;
		}
		
		Vector personFields = extractGroup(personLabel, 1, searchArea);
		Vector emails = extractGroup(emailLabel, 1, searchArea);
		// Person names and e-mails are paired separated by a space into one contact per entry.
		contacts = joinValues(personFields, emails, " ", true);

	}

	/* (non-Javadoc)
	 * @see WhoisQuery#getSuffixes()
	 */
	public String[] getSuffixes() {
		return suffixes;
	}
	
	public static void printDemo(String[] args){
		String domain = "chateauversailles.fr";
		
		FrWhois us = new FrWhois();
		us.lookup(domain);
		Vector contacts = us.getContacts();
		
		System.out.println(us.getUpdatedDate());
		System.out.println(us.getExpiryDate());
		System.out.println(us.getCreatedDate());
		System.out.println(contacts);
		
		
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
