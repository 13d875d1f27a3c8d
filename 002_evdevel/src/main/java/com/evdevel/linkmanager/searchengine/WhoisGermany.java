/*
 * Looks up a .de site on the whois.denic.de server and builds contact entries from the reply.
 * Parse resets the shared result fields, trims the domain to its last two labels and sends it with
 * a "-T dn " prefix. ParseNamesAndEmails then splits the reply into records and returns
 * index-aligned name and e-mail lists for GetContactObjects. No dates are read.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhoisGermany  extends AbstractWhois
{
	//Fields
//-----------------------
	private final String[]		kDomainExt = {".de"};
	private static final String kWhoisServer = "whois.denic.de";
	private static final String kPersonSeparator = "Type[:](.*?)Changed[:]";
	
	public WhoisGermany()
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
		// (i.e. "abc.def.de" becomes "def.de")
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
		mWhoisInfo = GetWhois(kWhoisServer, "-T dn " + aDomain);
	
		Vector[] namesAndEmails = this.ParseNamesAndEmails();
		Vector names = namesAndEmails[0];
		Vector emails = namesAndEmails[1];
		
		mContacts = GetContactObjects(names, emails, " ", true);

	}
	
//String, this method returns the domain extensions handled by this class
//-----------------------------------------------------------------------------------------	
	public String[] GetDomainExtensions()
	{			
		return (kDomainExt);		
	}

	/**
	 * Must run after mWhoisInfo holds the reply, since it reads that field directly. Each lazy
	 * span from "Type:" to "Changed:" is one record, and under DOTALL a span can cross line
	 * breaks.
	 */
	public Vector[] ParseNamesAndEmails()
	{		
		Vector[] namesAndEmails = new Vector[2];		
		Vector names = new Vector();		
		Vector emails = new Vector();
		
		Pattern pattern = Pattern.compile(kPersonSeparator, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(mWhoisInfo);		
		while (matcher.find())
		{
			String personGroup = matcher.group(1);
						
			String name = this.ParseValue("Name:", false, personGroup);
			String email = this.ParseValue("Email:", false, personGroup);
			// Only records with an Email value count. A missing Name becomes "" so both lists grow
			// together and index i in one matches index i in the other. For example, a record with
			// an Email but no Name adds "" to names and the address to emails.
			if (email != null)
			{
				if (name == null)
				{
					name = "";
				}
				names.add(name);
				emails.add(email);				
			}
		}
		namesAndEmails[0] = names;
		namesAndEmails[1] = emails;
		return namesAndEmails;
		
	}
	
	
	
	/**
	 * Runs a live lookup for one fixed domain and prints the three dates and every contact's
	 * fields, each contact being read as a String[].
	 */
	public static void main(String[] arg)
	{
		String domain = "amazon.de";
		WhoisGermany w = new WhoisGermany();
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
