/*
 * Looks up a .fr domain on the French registry's whois server and pulls contact names and e-mail
 * addresses from the reply. No dates are parsed here, so the date fields stay null after Parse.
 * Parse cuts the input down to its last two labels and fetches the whois text through GetWhois. It
 * then keeps only the part after the first "nserver:" marker and pairs the person and e-mail lines
 * found there using GetContactObjects.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for the .fr whois server
 **/
public class WhoisFrance extends AbstractWhois {
    private final String[] kDomainExt = {".fr"};
    private static final String kWhoisServer = "whois.nic.fr";
    private static final String kSplitRegEx = "nserver[:](.*)";
    private static final String kNameLineStart = "person:";
    private static final String kEmailLineStart = "e-mail:";


    /** Parse the whois server results
    * @param name The name of the search engine or domain to test
    */
    public void Parse(String name) {
        // Clears every result first so values from a previous call are never reported for this
        // domain.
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

        // Scans backwards and keeps characters up to, but not including, the second period from
        // the end. "sub.example.fr" yields "example.fr", while "example.fr" has only one period
        // and is kept whole.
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

        //find the name servers
        Pattern splitPattern = Pattern.compile(kSplitRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher splitMatcher = splitPattern.matcher(mWhoisInfo);
        String nserver = null;

        // With DOTALL the capture runs to the end of the text, so only person and e-mail lines
        // after the first nserver: line are used. If that line is absent, the whole reply is
        // searched.
        if (splitMatcher.find()) {
            nserver = splitMatcher.group(1);
        } else {
            nserver = mWhoisInfo;
        }

        Vector names = ParseValues(kNameLineStart, 1, nserver);
        Vector emails = ParseValues(kEmailLineStart, 1, nserver);
        mContacts = GetContactObjects(names, emails, " ", true);
    }

    /** Return a list of domain extensions which this class can parse
    * @return An array of domain extensions
    */
    public String[] GetDomainExtensions() {
        return kDomainExt;
    }

    public static void main(String[] args) {
        String name = "chateauversailles.fr";
        WhoisFrance whois = new WhoisFrance();
        whois.Parse(name);
        Vector contacts = whois.GetContacts();
        System.out.println(whois.GetRegistrationDate());
        System.out.println(whois.GetUpdateDate());
        System.out.println(whois.GetExpirationDate());
        System.out.println(contacts);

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
