/*
 * Looks up a .it domain on the Italian registry's whois server and extracts its creation,
 * last-update and expiry dates. Each date is kept as text and also as an integer parsed with the
 * yyyyMMdd pattern. Parse clears earlier results, reduces the name to its last two labels and
 * fetches the whois text. It then reads each date with ParseValue from its labelled field. No
 * contacts are extracted, so mContacts remains null after Parse.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.Vector;

/**
 * Parser for the .it whois server
 **/
public class WhoisItaly extends AbstractWhois {
    private final String[] kDomainExt = {".it"};
    private static final String kWhoisServer = "whois.nic.it";
    private static final String kDateFormat = "yyyyMMdd";
    private static final String kRegDateRegEx = "created:";
    private static final String kUpdateDateRegEx = "last-update:";
    private static final String kExpirationDateRegEx = "expire:";


    /** Parse the whois server results
    * @param name The name of the search engine or domain to test
    */
    public void Parse(String name) {
        mWhoisInfo = null;
        mRegistrationDate = null;
        mUpdateDate = null;
        mExpirationDate = null;
        mContacts = null;

        if (name.startsWith("www.")) {
            name = name.substring("www.".length());
        }

        int periodCount = 0;
        StringBuffer domainExtBuffer = new StringBuffer();

        for (int i = name.length() - 1; i >= 0; i--) {
            char ch = name.charAt(i);

            if (ch == '.') {
                periodCount++;

                if (periodCount > 1) {
                    break;
                }

                domainExtBuffer.append(ch);
            } else {
                domainExtBuffer.append(ch);
            }
        }

        String domainExt = domainExtBuffer.reverse().toString();
        String extraParam = "";
        String whoisServer = kWhoisServer;
        mWhoisInfo = GetWhois(whoisServer, domainExt, extraParam);

        // If no "created:" line is found, ParseValue returns null and the registration date stays unset.
        mRegistrationDate = ParseValue(kRegDateRegEx, false, mWhoisInfo);

        // A value starting with "before" has its first seven characters dropped, that is "before "
        // including the space, so "before 19950101" becomes "19950101".
        if (mRegistrationDate != null && mRegistrationDate.startsWith("before")) {
            mRegistrationDate = mRegistrationDate.substring("before ".length());
        }

        mUpdateDate = ParseValue(kUpdateDateRegEx, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationDateRegEx, false, mWhoisInfo);

        //set the integer values
        if (mRegistrationDate != null) {
            // trim removes surrounding spaces, such as in " 20030415 ", so the text can be read
            // with the eight-digit yyyyMMdd pattern. Each integer field is set only when its text
            // was found.
            mRegistrationDateInteger = ParseDate(kDateFormat, mRegistrationDate.trim());
        }
        if (mUpdateDate != null) {
            mUpdateDateInteger = ParseDate(kDateFormat, mUpdateDate.trim());
        }
        if (mExpirationDate != null) {
            mExpirationDateInteger = ParseDate(kDateFormat, mExpirationDate.trim());
        }
    }

    /** Return a list of domain extensions which this class can parse
    * @return An array of domain extensions
    */
    public String[] GetDomainExtensions() {
        return kDomainExt;
    }

    /**
     * Demo entry point that performs a live whois lookup for a sample domain and prints the three
     * dates and any contacts.
     */
    public static void main(String[] args) {
        String name = "governo.it";
        WhoisItaly whois = new WhoisItaly();
        whois.Parse(name);

        Vector contacts = whois.GetContacts();
        System.out.println(whois.GetRegistrationDate());
        System.out.println(whois.GetUpdateDate());
        System.out.println(whois.GetExpirationDate());

        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                String[] contact = (String[])contacts.get(i);

                for (int j = 0; j < contact.length; j++) {
                    System.out.print(contact[j] + " ");
                }

                System.out.println();
            }
        }
    }
}
