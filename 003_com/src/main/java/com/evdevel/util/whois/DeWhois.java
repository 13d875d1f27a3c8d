/*
 * Looks up a .de domain. lookup cuts the name down to its last two labels and sends it through the
 * inherited query with an extra option string, storing the reply in the shared whoisText field.
 * parseContacts reads that field, so it works only after lookup has filled it. Its two
 * index-aligned vectors are then merged into the inherited contacts field.
 */
package com.evdevel.util.whois;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Representation of a German Whois server
 *
 */
public class DeWhois extends WhoisBase {
	/** Domain suffixes queried by this object */
	private final String[] suffixes = new String[] {".de"};
	
	/** Whois server URL */
	private final static String whoisServer = "whois.denic.de";

	/**
	 * Lazy and, with DOTALL, spans lines, so each match runs from one "Type:" to the nearest
	 * following "Changed:", giving one contact block per match.
	 */
	private static final String typePattern = "Type[:](.*?)Changed[:]";
	
	/* (non-Javadoc)
	 * @see WhoisQuery#lookup(java.lang.String)
	 */
	public void lookup(String domain) {
		// erase previous results
		whoisText = null;
		createdRaw = null;
		updatedRaw = null;
		expiresRaw = null;
		contacts = null;
		
		// remove leading "www"
		if (domain.startsWith("www.")) {
			domain = domain.substring("www.".length());
		}
		
		// Keeps only the last two labels. Scanning backwards, the first dot is kept and the second
		// ends the loop, so "shop.amazon.de" collects "ed.nozama", which reverses to "amazon.de".
		// A name with one dot or none is kept whole.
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
			
		whoisText = query(whoisServer, name, "-T dn ");
		
		Vector[] personAndEmail = parseContacts();
		contacts = joinValues(personAndEmail[0], personAndEmail[1], " ", true);

	}

	public Vector[] parseContacts(){
		Vector[] fields = new Vector[2];
		Vector name = new Vector();
		Vector email = new Vector();
		Pattern p = Pattern.compile(typePattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher m = p.matcher(whoisText);
		while (m.find()){
			String data = m.group(1);
			String nm = extractField("Name:", false, data);
			String em = extractField("Email:", false, data);
			// Blocks without an e-mail are dropped, and a missing name becomes "" so that
			// name.get(i) and email.get(i) always come from the same block.
			if (em != null){
				if (nm == null){
					nm = "";
				}
				name.add(nm);
				email.add(em);
			}
		}
		fields[0] = name;
		fields[1] = email;
		return fields;
	}
	
	/* (non-Javadoc)
	 * @see WhoisQuery#getSuffixes()
	 */
	public String[] getSuffixes() {
		return suffixes;
	}
	
	public static void printDemo(String[] args){
		String domain = "amazon.de";
		
		DeWhois us = new DeWhois();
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
