/*
 * Extracts a site description and one contact from a domain's details page, whose address
 * GetURLForDomain builds by appending the domain to a fixed prefix. Parse clears both results,
 * then fills them by regex; the getters only return what the latest Parse stored, so call Parse
 * first. The contact is a three-slot array {first name, last name, email}.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlexaInfoGatherer implements IDomainInfoGatherer
{
    /**
     * The alexa info gatherer
     */
    public AlexaInfoGatherer()
    {
    }
    
    /** 
     * @see com.evdevel.linkmanager.searchengine.IDomainInfoGatherer#Parse(java.lang.String)
     */
    public void Parse(String aPage)
    {
        mDescription = null;
        mContact = null;
        // Spacing out each <br> keeps a following <br> from being absorbed into the \S+ runs of
        // the email pattern.
        aPage = aPage.replaceAll("<br>", " <br>");
        Pattern descP = Pattern.compile(kDescriptionRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Pattern nameP = Pattern.compile(kNameRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Pattern emailP = Pattern.compile(kEmailRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher m = descP.matcher(aPage);
        if(m.find())
        {
            mDescription = m.group(1);
        }
        m = emailP.matcher(aPage);
        if(m.find())
        {
            mContact = new String[3];
            String email = m.group(1);
            // Removes any tags wrapped inside the matched email text.
            email = email.replaceAll("<.*?>", ""); 
            mContact[2] = email;
        }
        m = nameP.matcher(aPage);
        // A name is read only once an email created the array; with an email but no name match,
        // slots 0 and 1 stay null.
        if(mContact != null)
        {
            if(m.find())
            {
                String name = m.group(1).trim();
                // Splits at the first space, keeping the rest whole: "John Van Dyke" gives "John"
                // and "Van Dyke"; a single word leaves the last name empty.
                String []split = name.split(" ");
                String name1 = split[0], name2 = "";
                if(split.length > 1)
                {
                    name2 = name.substring(name1.length()+1);
                }
                mContact[0] = name1;
                mContact[1] = name2;
            }
        }
    }
    /** 
     * @see com.evdevel.linkmanager.searchengine.IDomainInfoGatherer#GetDescription()
     */
    public Object GetDescription()
    {
        return mDescription;
    }
    /** 
     * @see com.evdevel.linkmanager.searchengine.IDomainInfoGatherer#GetContact()
     */
    public Object GetContact()
    {
        return mContact;
    }
    /** 
     * @see com.evdevel.linkmanager.searchengine.IDomainInfoGatherer#GetURLForDomain(java.lang.String)
     */
    public String GetURLForDomain(String aDomain)
    {
        return kURL+aDomain;
    }
    
    private String mDescription;
    private String []mContact;
    private static final String kURL = "http://www.alexa.com/data/details/main?url=";
    private static final String kDescriptionRegEx = "<img\\s+alt=\"\"\\s+border=\"0\"\\s+height=\"3\"\\s+width=\"1\"\\s+src=\"http[:]//client.alexa.com/common/images/shim.gif\">\\s*<br>\\s*(.*?)<p></p>";
    private static final String kNameRegEx = "<h2\\s+class=\"O\">Contact\\s+Info(?:.*?)</h2>\\s*</div>\\s*<p></p>\\s*<b>(.*?)</b>";
    private static final String kEmailRegEx = "<br>(\\S+@\\S+[^<>])<p>";
}
