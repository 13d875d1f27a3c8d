package com.evdevel.linkmanager.searchengine;

import java.util.Vector;

public class WhoisUK extends AbstractWhois {

    private static final String kDateFormat = "dd-MMM-yyyy";
    private static final String kRegDateRegEx = "Registered on:";
    private static final String kUpdateDateRegEx = "Last updated:";
    private static final String kExpirationDateRegEx = "Renewal date:";
    private static final String kWhoisServer = "whois.nic.uk";
    private final String[] kDomainExt = {".co.uk", ".uk"};

    /**
     * Parses the supplied url and gathers and tokenizes whois information about the domain
     */
    public void Parse(String url) {
        mWhoisInfo = null;
        mRegistrationDate = null;
        mUpdateDate = null;
        mExpirationDate = null;
        mContacts = null;
        if (url.startsWith("www.")) {
            url = url.substring("www.".length());
        }

        mWhoisInfo = GetWhois(kWhoisServer, url, "", 2);

        // Labels are passed with false as plain text to look for, while the .org parser passes
        // full patterns with true.
        mRegistrationDate = ParseValue(kRegDateRegEx, false, mWhoisInfo);
        // A registration value that starts with "before" holds no exact date, so it is replaced by
        // a fixed date in the same day-month-year form the conversion below expects.
        if (mRegistrationDate.startsWith("before")) {
            mRegistrationDate = "01-Aug-1996";
        }
        mUpdateDate = ParseValue(kUpdateDateRegEx, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationDateRegEx, false, mWhoisInfo);
        // Each value is trimmed first, so whitespace around the date does not reach the format.
        mRegistrationDateInteger = ParseDate(kDateFormat, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormat, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormat, mExpirationDate.trim());
    }

    /**Gets the top level domain extensions for the class
     * 
     * @return String[] the string array containing the tld 's
     */
    public String[] GetDomainExtensions() {
        return kDomainExt;
    }

    public static void main(String[] args) {
        String url = "news.bbc.co.uk";
        WhoisUK test = new WhoisUK();
        test.Parse(url);
        Vector v = test.GetContacts();
        System.out.println(test.GetRegistrationDate());
        System.out.println(test.GetUpdateDate());
        System.out.println(test.GetExpirationDate());
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                String[] t = (String[]) v.get(i);
                for (int j = 0; j < t.length; j++) {
                    System.out.print(t[j] + " ");
                }
                System.out.println();
            }
        }
    }
}
