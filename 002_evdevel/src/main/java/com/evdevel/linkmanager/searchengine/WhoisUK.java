package com.evdevel.linkmanager.searchengine;

/**
 * Whois lookup for ".co.uk" and ".uk" domains; reads dates only and keeps the full domain name.
 */
public class WhoisUK  extends AbstractWhois
{

	private static final String kDateFormat = "dd-MMM-yyyy";
	private static final String kRegDateRegEx = "Registered on:";
	private static final String kUpdateDateRegEx = "Last updated:";
	private static final String kExpirationDateRegEx = "Renewal date:";
	private static final String kWhoisServer = "whois.nic.uk";
	private final String[] kDomainExt = {".co.uk", ".uk"};
	
	public WhoisUK()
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

		// strip the leading "www." from the site name
		if (aDomain.startsWith("www."))
		{
			aDomain = aDomain.substring("www.".length());
		}

		// get the whois information
		mWhoisInfo = GetWhois(kWhoisServer, aDomain);

		// get the creation date
		mRegistrationDate = ParseValue(kRegDateRegEx, false, mWhoisInfo);
		// A registration reported as "before ..." is replaced by a fixed date in the dd-MMM-yyyy
		// format so it still parses.
		if (mRegistrationDate != null && mRegistrationDate.startsWith("before"))
		{
			mRegistrationDate = "01-Aug-1996";
		}
		mUpdateDate = ParseValue(kUpdateDateRegEx, false, mWhoisInfo);
		mExpirationDate = ParseValue(kExpirationDateRegEx, false, mWhoisInfo);

		// A missing date field is passed on as an empty string.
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
}
