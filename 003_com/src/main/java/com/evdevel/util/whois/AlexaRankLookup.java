package com.evdevel.util.whois;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lookup alexa.com for ranking and contact information for a specific domain.
 */
public class AlexaRankLookup implements RankSource{
	/** Ranking extracted from response */
	private String rank;
	
	/** Contact info extracted from response: first name, last name, e-mail */
	private String[] contactInfo;
	
	/** alexa.com URL for querying */
	private static final String alexaUrlPrefix = "http://www.alexa.com/data/details/main?url=";

	// regex for parsing parts of the alexa.com response
	private static final String rankPattern = "<img\\s+alt=\"\"\\s+border=\"0\"\\s+height=\"3\"\\s+width=\"1\"\\s+src=\"http[:]//client.alexa.com/common/images/shim.gif\">\\s*<br>\\s*(.*?)<p></p>";
	private static final String contactPattern = "<h2\\s+class=\"O\">Contact\\s+Info(?:.*?)</h2>\\s*</div>\\s*<p></p>\\s*<b>(.*?)</b>";
	private static final String emailPattern = "<br>(\\S+@\\S+[^<>])<p>";
	
	/* (non-Javadoc)
	 * @see RankSource#parse(java.lang.String)
	 */
	public void parse(String response) {
		// Clear results of any earlier parse so a response without a match leaves both getters
		// returning null.
		rank = null;
		contactInfo = null;
		
		// Put a space before every line break so name and e-mail parts that were split by a break
		// stay separated once tags are stripped.
		response = response.replaceAll("<br>", " <br>");
		
		Pattern rankPatt = Pattern.compile(rankPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern contactPatt = Pattern.compile(contactPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern emailPatt = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		Matcher m = rankPatt.matcher(response);
		if (m.find()){
			rank = m.group(1);
		}
		// An e-mail match is required before any contact array exists; a name without an e-mail is
		// dropped.
		m = emailPatt.matcher(response);
		if (m.find()){
			contactInfo = new String[3];
			// Slot 2 holds the e-mail with any inline tags removed; slots 0 and 1 stay null unless
			// a contact heading also matches.
			contactInfo[2] = m.group(1).replaceAll("<.*?>", "");
		}
		m = contactPatt.matcher(response);
		if ((contactInfo != null) && m.find()) {
			String s = m.group(1).trim();
			// Only the first space splits the name: "Ann Marie Lee" gives first name "Ann" and
			// last name "Marie Lee".
			String[] toks = s.split(" ");
			String firstName = toks[0];
			String lastName = "";
			if (toks.length > 1){
				// Skip the first token and the single space after it, keeping the rest of the
				// string intact.
				lastName = s.substring(firstName.length()+1);
			}
			contactInfo[0] = firstName;
			contactInfo[1] = lastName;
		}
	}

	/* (non-Javadoc)
	 * @see RankSource#getRank()
	 */
	public Object getRank() {
		return rank;
	}

	/* (non-Javadoc)
	 * @see RankSource#getContactInfo()
	 */
	public Object getContactInfo() {
		return contactInfo;
	}

	/* (non-Javadoc)
	 * @see RankSource#buildUrl(java.lang.String)
	 */
	public String buildUrl(String domainName) {
		return alexaUrlPrefix + domainName;
	}
	

}
