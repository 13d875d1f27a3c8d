package com.evdevel.linkmanager.searchengine;

import java.util.Vector;

/**
 * Whois lookup for ".it" domains; reads dates only, so no contacts are collected.
 */
public class WhoisItaly  extends AbstractWhois
{
	//Fields
//-----------------------
	private final String[]	kDomainExt = {".it",};
	private static final String kWhoisServer = "whois.nic.it";
	private static final String kDateFormat = "yyyyMMdd";
	private static final String kRegDateRegEx = "created:";
	private static final String kUpdateDateRegEx = "last-update:";
	private static final String kExpirationDateRegEx = "expire:";


	public WhoisItaly()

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
		// (i.e. "abc.def.it" becomes "def.it")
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
		
		// get the creation date
		mRegistrationDate = ParseValue(kRegDateRegEx, false, mWhoisInfo);
		// A "before " prefix is removed so the date can be parsed.
		if (mRegistrationDate != null && mRegistrationDate.startsWith("before"))
			mRegistrationDate = mRegistrationDate.substring("before ".length());
		
		mUpdateDate = ParseValue(kUpdateDateRegEx, false, mWhoisInfo);

		// get the expiration date
		mExpirationDate = ParseValue(kExpirationDateRegEx, false, mWhoisInfo);	
		
		// Dates are expected as yyyyMMdd, e.g. "20010315"; a missing field is passed on as an
		// empty string.
		mRegistrationDateInteger = ParseDate(kDateFormat, mRegistrationDate == null ? "" : mRegistrationDate.trim());
		   
		mUpdateDateInteger = ParseDate(kDateFormat, mUpdateDate == null ? "" : mUpdateDate.trim());
		   
		mExpirationDateInteger = ParseDate(kDateFormat, mExpirationDate == null ? "" : mExpirationDate.trim());
	}
	
//String, this method returns the domain extensions handled by this class
//-----------------------------------------------------------------------------------------	
	public String[] GetDomainExtensions()
	{			
		return (kDomainExt);		
	}

	public static void main(String[] arg)
	{
		String domain = "governo.it";
		WhoisItaly w = new WhoisItaly();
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
