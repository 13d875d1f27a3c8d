/*
 * Looks up a .de domain on the German registry's whois server and builds contact entries from the
 * person blocks in the reply. Parse trims the name to its last two labels and calls GetWhois with
 * an extra "-T dn " argument. ParseNamesAndEmails then walks the stored whois text and returns two
 * parallel vectors, which GetContactObjects combines. Dates are not parsed and stay null.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for the .de whois server
 */
public class WhoisGermany extends AbstractWhois {
    /**
     * Lazy match with DOTALL: each capture is the text from one "Type:" up to the next "Changed:".
     * It may span several lines and is handled as one person entry.
     */
    private static final String kPersonSeparator = "Type[:](.*?)Changed[:]";
    private final String[] kDomainExt = {".de"};
    private static final String kWhoisServer = "whois.denic.de";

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
        String extraParam = "-T dn ";
        String whoisServer = kWhoisServer;
        mWhoisInfo = GetWhois(whoisServer, domainExt, extraParam);

        Vector[] namesAndEmail = ParseNamesAndEmails();
        mContacts = GetContactObjects(namesAndEmail[0], namesAndEmail[1], " ", true);
    }

    /** Parse the name and email of every person entry in the whois information.
    * Entries without an email are skipped.
    * @return The names at index 0 and the emails at index 1
    */
    public Vector[] ParseNamesAndEmails() {
        // Reads mWhoisInfo, so it must run after Parse has fetched the whois text.
        Vector[] vr = new Vector[2];
        Vector names = new Vector();
        Vector emails = new Vector();

        Pattern splitPattern = Pattern.compile(kPersonSeparator, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        Matcher splitMatcher = splitPattern.matcher(mWhoisInfo);

        while (splitMatcher.find()) {
            String person = splitMatcher.group(1);
            String name = ParseValue("Name:", false, person);

            String email = ParseValue("Email:", false, person);

            // Names and e-mails are added in pairs, so index i in both vectors refers to the same
            // entry. A block with an e-mail but no name gets an empty name, and a block without an
            // e-mail is dropped.
            if (email != null) {
                if (name == null) {
                    name = "";
                }

                names.add(name);
                emails.add(email);
            }
        }

        vr[0] = names;
        vr[1] = emails;

        return vr;
    }

    /** Return a list of domain extensions which this class can parse
    * @return An array of domain extensions
    */
    public String[] GetDomainExtensions() {
        return kDomainExt;
    }

    public static void main(String[] args) {
        String name = "amazon.de";
        WhoisGermany whois = new WhoisGermany();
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
