package com.evdevel.linkmanager.searchengine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts a description and contact details from an alexa.com domain details page.
 */
public class AlexaInfoGatherer implements IDomainInfoGatherer
{

    private String mDescription;

    private String[] mContact;

    private final static String kURL = "http://www.alexa.com/data/details/main?url=";

    //identify domain description from page
    private final static String kDescriptionRegEx = "<img\\s+alt=\"\"\\s+border=\"0\"\\s+height=\"3\"\\s+width=\"1\"\\s+src=\"http[:]//client.alexa.com/common/images/shim.gif\">\\s*<br>\\s*(.*?)<p></p>";

    //identify contact name
    private final static String kNameRegEx = "<h2\\s+class=\"O\">Contact\\s+Info(?:.*?)</h2>\\s*</div>\\s*<p></p>\\s*<b>(.*?)</b>";

    //identify contact email
    private final static String kEmailRegEx = "<br>(\\S+@\\S+[^<>])<p>";

    public AlexaInfoGatherer()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.evdevel.linkmanager.searchengine.IDomainInfoGatherer#Parse(java.lang.String)
     */
    public void Parse(String page)
    {
        // initialisations
        mDescription = null;
        // Both fields are reset at the start of each call, so values from a previous page never
        // carry over.
        mContact = null;

        //add spaces between <br> tag so identify will be easer
        String tmp = page.replaceAll("<br>", " <br>");

        //declare pattern to match the description
        Pattern patternDescription = Pattern.compile(kDescriptionRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        //declare pattern to match the name
        Pattern patternName = Pattern.compile(kNameRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        //declare pattern to match the email
        Pattern patternEmail = Pattern.compile(kEmailRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        Matcher m = patternDescription.matcher(tmp);

        // if find the description than save it
        if (m.find())
        {
            mDescription = m.group(1);
        }
        m = patternEmail.matcher(tmp);

        // if find the email than save it
        if (m.find())
        {
            // Contact layout is [first name, last name, email]. The array exists only when an
            // email was found, so without an email the name is never stored.
            mContact = new String[3];
            String strTmp = m.group(1);
            // Strips any tags caught inside the match, so only the plain address remains.
            strTmp = strTmp.replaceAll("<.*?>", "");
            mContact[2] = strTmp;
        }
        m = patternName.matcher(tmp);

        // if find the name than save it
        if (mContact != null && m.find())
        {
            String strTmp = m.group(1);
            strTmp = strTmp.trim();
            String strSplit[] = strTmp.split(" ");
            String strFirstName = strSplit[0];
            String strLastName = "";
            if (strSplit.length > 1)
            {
                // Everything after the first space becomes the last name. Example: "Ana de la
                // Cruz" gives first "Ana" and last "de la Cruz".
                strLastName = strTmp.substring(strFirstName.length() + 1);
            } // end if
            mContact[0] = strFirstName;
            mContact[1] = strLastName;
        } // end if
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.evdevel.linkmanager.searchengine.IDomainInfoGatherer#GetDescription()
     */
    public Object GetDescription()
    {
        return mDescription;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.evdevel.linkmanager.searchengine.IDomainInfoGatherer#GetContact()
     */
    public Object GetContact()
    {
        return mContact;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.evdevel.linkmanager.searchengine.IDomainInfoGatherer#GetURLForDomain
     * (java.lang.String)
     */
    public String GetURLForDomain(String domain)
    {
        // The domain is appended as given, without URL encoding.
        return kURL + domain;
    }
};
