/*
 * Looks up a .fr site on the whois.nic.fr server and turns the reply into contact entries built
 * from person names and e-mail addresses. Parse resets the shared result fields and cuts the
 * domain to its last two labels. It then fetches the whois text and reads the name and e-mail
 * lines; the date fields are left null.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhoisFrance  extends AbstractWhois
{
	//Fields
//-----------------------
	private final String[]		kDomainExt = {".fr"};
	private static final String kWhoisServer = "whois.nic.fr";
	private static final String kSplitRegEx = "nserver[:](.*)";
	private static final String kNameLineStart = "person:"; 
	private static final String kEmailLineStart = "e-mail:";
	
	public WhoisFrance()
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
		// (i.e. "abc.def.fr" becomes "def.fr")
		if (aDomain.startsWith("www."))
		{
			aDomain = aDomain.substring("www.".length());
		}
		boolean oneDotFlag = false;
		StringBuffer reversedDomainBuffer = new StringBuffer();
		// Walks backwards, copying characters until a second dot is met; "abc.def.fr" collects
		// "rf.fed", which reversing turns into "def.fr".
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
		
		// When an "nserver:" line exists, DOTALL lets the group take everything after its first
		// occurrence, so names and e-mails are read only from that tail; otherwise the whole reply
		// is searched.
		Pattern pattern = Pattern.compile(kSplitRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(mWhoisInfo);
		String strParse = null;
		if (matcher.find())
		{
			strParse = matcher.group(1);
		}
		else
		{
			strParse = mWhoisInfo;
		}

		Vector names = ParseValues(kNameLineStart, 1, strParse);
		Vector emails = ParseValues(kEmailLineStart, 1, strParse);
		
		mContacts = GetContactObjects(names, emails, " ", true);

	}
	
	
//String, this method returns the domain extensions handled by this class
//-----------------------------------------------------------------------------------------	
	public String[] GetDomainExtensions()
	{			
		return (kDomainExt);		
	}
	
	/**
	 * Runs a live lookup for one fixed domain and prints the three dates and each contact's
	 * fields, casting every element of the contact vector to String[].
	 */
	public static void main(String[] arg)
	{
		String domain = "chateauversailles.fr";
		WhoisFrance w = new WhoisFrance();
		w.Parse(domain);
		Vector v = w.GetContacts();
		System.out.println(w.GetRegistrationDate());
		System.out.println(w.GetUpdateDate());
		System.out.println(w.GetExpirationDate());
		System.out.println(v);
		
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
