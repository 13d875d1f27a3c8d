/*
 * Looks up the registration record for a .org host and copies its dates and contacts into the
 * inherited fields. Parse clears the previous result and trims the host to its last two labels. It
 * then queries one fixed whois server, runs each date pattern over the reply, and converts every
 * date it finds with a single day-month-year format. Contacts come from two pattern scans of the
 * same reply, one for names and one for email-like tokens, which GetContactObjects combines. The
 * getters read what Parse stored, so Parse must run first.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.Vector;

public class WhoisORG extends AbstractWhois{

    
    private final String[] kDomainExt = {".org"};
    private static final String kWhoisServer = "whois.publicinterestregistry.net";
    /**
     * Each date pattern captures lazily up to the first whitespace, so only the first token after
     * the label is kept; a date followed by a time yields just the date.
     */
    private static final String kRegDateRegEx = "Created On[:]\\s*(.*?)\\s+";
    private static final String kUpdateDateRegEx = "Last Updated On[:]\\s*(.*?)\\s+";
    private static final String kExpirationDateRegEx = "Expiration Date[:]\\s*(.*?)\\s+";
    /**
     * Captures everything after "Name:" up to the newline, leading spaces included, for
     * registrant, admin and tech lines alike, so a reply with all three gives three names.
     */
    private static final String kNameRegEx = "(?:Registrant|Admin|Tech)\\s+Name[:](.*?)\n";
    private static final String kDateFormat = "dd-MMM-yyyy";

    /**Parses the domain and stores the whois information for that domain
     */
    public void Parse(String url) {
        mWhoisInfo = null;
        mRegistrationDate = null;
        mUpdateDate = null;
        mExpirationDate = null;
        mContacts = null;
        if(url.startsWith("www.")){
            url = url.substring("www.".length());
        }
        // keep only the last two labels of the host name
        boolean foundDot = false;
        StringBuffer arrange = new StringBuffer();
        // Scans from the end and stops at the second dot, so "news.example.org" collects
        // "gro.elpmaxe", which is reversed to "example.org"; a host with no dot passes through
        // whole.
        for(int index = url.length() - 1; index >= 0; index--){
            char chr = url.charAt(index);
            if(chr == '.'){
                if(foundDot){
                    break;
                }
                else{
                    foundDot = true;
                    arrange.append(chr);
                }

            }
            else{
                arrange.append(chr);
            }
        }
        mWhoisInfo = GetWhois(kWhoisServer, arrange.reverse().toString(), "");
        mRegistrationDate = ParseValue(kRegDateRegEx, true, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateDateRegEx, true, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationDateRegEx, true, mWhoisInfo);
        // A date that was not found comes back from ParseValue as null and is skipped.
        if(mRegistrationDate != null){
            mRegistrationDateInteger = ParseDate(kDateFormat, mRegistrationDate.trim());
        }
        if(mUpdateDate != null){
            mUpdateDateInteger = ParseDate(kDateFormat, mUpdateDate.trim());
        }
        if(mExpirationDate != null){
            mExpirationDateInteger = ParseDate(kDateFormat, mExpirationDate.trim());
        }
        // Email candidates are any run of non-blank characters containing "@" that follows a colon
        // and whitespace; both lists are scanned over the same reply.
        mContacts = GetContactObjects(ParseValues(kNameRegEx, 0, mWhoisInfo),
                ParseValues("[:]\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo), " ", true);
    }

    /**Gets the top level domain extensions for the class
     * 
     * @return String[] the string array containing the tld 's
     */
    public String[] GetDomainExtensions() {
        return kDomainExt;
    }

    public static void main(String[] args) {
        String url = "slashdot.org";
        WhoisORG test = new WhoisORG();
        test.Parse(url);
        Vector v = test.GetContacts();
        System.out.println(test.GetRegistrationDate());
        System.out.println(test.GetUpdateDate());
        System.out.println(test.GetExpirationDate());
        if(v != null){
             for(int i = 0; i < v.size(); i++){
                 String[] t = (String []) v.get(i);
                 for(int j = 0; j < t.length; j++){
                     System.out.print(t[j] + " ");
                 }
                 System.out.println();
             }
         }
        
    }
    
}
