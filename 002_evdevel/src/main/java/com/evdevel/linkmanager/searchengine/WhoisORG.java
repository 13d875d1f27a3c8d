package com.evdevel.linkmanager.searchengine;

import java.util.Vector;

/**
 * Whois lookup for ".org" domains; collects dates and Registrant/Admin/Tech contacts.
 */
public class WhoisORG  extends AbstractWhois
{
	//Fields
//-----------------------
	private final String[]		kDomainExt = {".org"};
	private static final String kWhoisServer = "whois.publicinterestregistry.net";
	/**
	 * Group 1 is the first token after the label; the trailing \s+ means the value must be
	 * followed by whitespace.
	 */
	private static final String kRegDateRegEx = "Created On[:]\\s*(.*?)\\s+";
	private static final String kUpdateDateRegEx = "Last Updated On[:]\\s*(.*?)\\s+";
	private static final String kExpirationDateRegEx = "Expiration Date[:]\\s*(.*?)\\s+";
	/**
	 * Each name ends at a line feed, so a last line without one will not match.
	 */
	private static final String kNameRegEx = "(?:Registrant|Admin|Tech)\\s+Name[:](.*?)\n";
	private static final String kDateFormat = "dd-MMM-yyyy";
	
	public WhoisORG()
	{		
	}	
	
	
//String, String, this method parses all the informations from the whois information
//-----------------------------------------------------------------------------------	
	public void Parse(String aDomain)

	{
		mWhoisInfo = null;
		mRegistrationDate = null;
		mUpdateDate = null;
		mExpirationDate = null;
		mContacts = null;

		// strip "www." and keep only the last two labels of the site name
		// (i.e. "abc.def.org" becomes "def.org")
		if (aDomain.startsWith("www."))
		{
			aDomain = aDomain.substring("www.".length());
		}
		boolean oneDotFlag = false;
		StringBuffer reversedDomainBuffer = new StringBuffer();
		for (int i = aDomain.length() - 1; i >= 0; --i)
		{
			char ch = aDomain.charAt(i);
			if (ch == '.')
			{
				if (oneDotFlag == true)
				{
					// found second dot in the site
					break;
				}
				else
				{
					oneDotFlag = true;
				}
			}
			reversedDomainBuffer.append(ch);
		}
		aDomain = reversedDomainBuffer.reverse().toString();

		// get the whois information
		mWhoisInfo = GetWhois(kWhoisServer, aDomain);
		
		mRegistrationDate = this.ParseValue(kRegDateRegEx, true, mWhoisInfo);
		mUpdateDate = this.ParseValue(kUpdateDateRegEx, true, mWhoisInfo);
		mExpirationDate = this.ParseValue(kExpirationDateRegEx, true, mWhoisInfo);
				
		// A date field missing from the response is passed on as an empty string.
		mRegistrationDateInteger = ParseDate(kDateFormat, mRegistrationDate == null ? "" : mRegistrationDate.trim());   
		mUpdateDateInteger = ParseDate(kDateFormat, mUpdateDate == null ? "" : mUpdateDate.trim());   
		mExpirationDateInteger = ParseDate(kDateFormat, mExpirationDate == null ? "" : mExpirationDate.trim());
		
		
		// get the Names and Emails
		Vector names = ParseValues(kNameRegEx, 0, mWhoisInfo);
		// Any "label: x@y" token counts as an e-mail; pairing with names depends on both lists
		// appearing in the same order.
		Vector emails = ParseValues("[:]\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo);
				
		mContacts = GetContactObjects(names, emails, " ", true);

	}
	
//String, this method returns the domain extensions handled by this class
//-----------------------------------------------------------------------------------------	
	public String[] GetDomainExtensions()
	{			
		return (kDomainExt);		
	}

	
	public static void main(String[] arg)
	{
		String domain = "slashdot.org";
		WhoisORG w = new WhoisORG();
		w.Parse(domain);
		Vector v = w.GetContacts();
		
		//Print registration dates		
		System.out.println(w.GetRegistrationDate());
		System.out.println(w.GetUpdateDate());
		System.out.println(w.GetExpirationDate());
		
		if (v != null)
		{
			for (int i = 0; i < v.size(); ++i)
			{
				String[] str = (String[]) v.get(i);
				for (int j = 0; j < str.length; ++j)
				{
					System.out.print(str[j] + " ");
				}
				System.out.println();
			}
		}
	}
}
