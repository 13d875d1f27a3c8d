package com.evdevel.linkmanager.searchengine;

import java.util.Vector;

public class WhoisUS extends AbstractWhois{

    /**
     * The pattern reads weekday, short month name, day, 24-hour time, a zone offset, and then the
     * year last.
     */
    private static final String kDateFormat = "EEE MMM dd HH:mm:ss Z yyyy";
    private static final String kRegDateRegEx = "Domain Registration Date:";
    private static final String kUpdateDateRegEx = "Domain Last Updated Date:";
    private static final String kExpirationDateRegEx = "Domain Expiration Date:";
    private static final String kWhoisServer = "whois.nic.us";
    private final String[] kDomainExt = {".us"};
    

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
        mWhoisInfo = GetWhois(kWhoisServer, url, "", 2);
        // The raw reply is printed on every Parse call, before any value is read from it.
        System.out.println(mWhoisInfo);
        
        mRegistrationDate = ParseValue(kRegDateRegEx, false, mWhoisInfo);
        // The null test comes first, so a missing registration label skips the "before"
        // replacement instead of failing on it.
        if(mRegistrationDate != null && mRegistrationDate.startsWith("before")){
            mRegistrationDate = "01-Aug-1996";
        }
        mUpdateDate = ParseValue(kUpdateDateRegEx, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationDateRegEx, false, mWhoisInfo);
        // A missing date field is passed on as an empty string.
        mRegistrationDateInteger = ParseDate(kDateFormat, mRegistrationDate == null ? "" : mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormat, mUpdateDate == null ? "" : mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormat, mExpirationDate == null ? "" : mExpirationDate.trim());
    }

    /**Gets the top level domain extensions for the class
     * 
     * @return String[] the string array containing the tld 's
     */
    public String[] GetDomainExtensions() {
        return kDomainExt;
    }

    public static void main(String[] args) {
        String url = "hookahbar.us";
        WhoisUS test = new WhoisUS();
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
