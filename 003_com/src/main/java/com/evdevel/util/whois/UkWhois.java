package com.evdevel.util.whois;

import java.util.Vector;

/**
 * This POJO is meant to query the whois.nic.uk server and extracts the attributes of a domain.
 */
public class UkWhois extends WhoisBase {

    private static final String DATE_FORMAT = "dd-MMM-yyyy";
    private static final String REGISTERED_LABEL = "Registered on:";
    private static final String UPDATED_LABEL = "Last updated:";
    private static final String RENEWAL_LABEL = "Renewal date:";
    private static final String HOST = "whois.nic.uk";

    private final String[] suffixes = new String[] {
        ".co.uk", ".uk"
    };


    public void lookup(String query) {

	// The text fields are cleared first so that values from a previous lookup cannot remain.
	whoisText = null;

	createdRaw = null;
	updatedRaw = null;
	expiresRaw = null;

	contacts = null;

	if (query.startsWith("www.")) {
	    query = query.substring("www.".length());
	}

	// With 2 levels at most two dots are kept, so "news.bbc.co.uk" is sent as "bbc.co.uk". The
	// empty suffix adds nothing in front.
	whoisText = query(HOST, query, "", 2);

	createdRaw = extractField(REGISTERED_LABEL, false, whoisText);
	if (createdRaw.startsWith("before")) {  // registrations without an exact date get a fixed one
	    createdRaw = "01-Aug-1996";
	}
	updatedRaw = extractField(UPDATED_LABEL, false, whoisText);
	expiresRaw = extractField(RENEWAL_LABEL, false, whoisText);

	createdDate = parseDate(DATE_FORMAT, createdRaw.trim());
	updatedDate = parseDate(DATE_FORMAT, updatedRaw.trim());
	expiresDate = parseDate(DATE_FORMAT, expiresRaw.trim());
    }

    /**
     * Returns the list of domains for which this plugin is valid.
     *
     * @return The list of valid domains (or suffixes)
     */
    public String[] getSuffixes() {
	return suffixes;
    }


    public static void main(String[] args) {

	String query = "news.bbc.co.uk";

	UkWhois whois = new UkWhois();
	whois.lookup(query);

	Vector contacts = whois.getContacts();

	System.out.println(whois.getUpdatedDate());
	System.out.println(whois.getExpiryDate());
	System.out.println(whois.getCreatedDate());

	if (contacts == null) return;

	String[] row;

	for (int i = 0; i < contacts.size(); i++) {
	    row = (String[])(contacts.get(i));
	    for (int j = 0; j < row.length; j++) {
		System.out.print(row[j] + " ");
	    }
	    System.out.println();
	}
    }
}
