package com.evdevel.linkmanager.searchengine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for whois lookups: raw text goes into mWhoisInfo, the parsed dates into the Date fields and
 * the contact rows into mContacts.
 */
public abstract class AbstractWhois implements IWhois
{
    protected String        mWhoisInfo, mExpirationDate, mRegistrationDate, mUpdateDate;
    protected Date                  mExpirationDateInteger, mRegistrationDateInteger, mUpdateDateInteger;
    protected Vector                mContacts;

    protected static final String kSpace = " ";
    protected static final String kComma = ",";
    /**
     * Parse modes for ParseValues; any other value yields an empty Vector.
     */
    protected static final int            kRegEx = 0;
    protected static final int            kLineStart = 1;
    protected static final int            kLineContains = 2;
    protected static final String kExtractEmailRegEx = "\\s+(\\S+@\\S+)\\s+";

    /**
     * Returns the expiration date of the web domain
     */
    public Date GetExpirationDate()
    {
        return mExpirationDateInteger;                
    }

    /**
     * Returns the registration date of the web domain
     * @return the registration date
     */
    public Date GetRegistrationDate()
    {
        return mRegistrationDateInteger;
    }

    /**
     * Returns the latest update date for the web domain
     * @return latest update date
     */
    public Date GetUpdateDate()
    {
        return mUpdateDateInteger;
    }
    
    /**
     * Returns the contact info
     * @return Vector
     */
    public Vector GetContacts()
    {
        return mContacts;
    }
    
    /**
     * Returns the whois info
     * @return String
     */
    public String GetWhoisInfo()
    {
        return mWhoisInfo;
    }

    /**
     * Creates a pattern given the regex
     * @param aRegEx the regular expression to search for
     * @return a pattern
     */
    protected static Pattern GetPattern(String aRegEx)
    {
        return Pattern.compile(aRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
    
    /**
     * Gets the whois server for a given query.
     * @param String the query
     * @return the whois server
     */
    protected static String GetWhoisServer(String aServer,String aQuery)
    {
        final int port = 43;        // whois port
        Socket connection = null;
        PrintStream out = null;
        BufferedReader in = null;
        try 
        {
            connection = new Socket(aServer,port);
            // Without a read timeout, a server that never closes the connection would block
            // readLine forever; a timeout ends as an IOException, which returns null.
            connection.setSoTimeout(10000); //Timeout is 10 seconds
            out = new PrintStream(connection.getOutputStream());
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = "";

            // send the query
            out.println(aQuery);
            String whoisServer = null;
            String lineStart = "Whois Server:";
            // Reading stops at the first match; the rest of the reply is never read.
            while ((line = in.readLine()) != null )
            {
                if(line.trim().startsWith(lineStart))
                {
                    whoisServer = line.trim().substring(lineStart.length());
                    break;
                }
            }
            if(whoisServer != null)
            {
                return whoisServer.trim();
            }
        } catch (java.net.UnknownHostException e) 
        {
            Log("Whois: unknown host: " + aServer, e);
            return null;
        } 
        catch (IOException e) 
        {
            Log("Whois: could not connect to whois server: " , e);
            return null;
        } 
        finally
        {
            // The closes run whether the method returned or failed, and each close error is
            // swallowed so the next stream still gets closed.
            if (in != null)
                try
                {
                    in.close();
                }
                catch (Exception ex)
                {
                }
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
                if (connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
        }
        return null;
    }

    /**
     * Gets the whois string for a given query to a given host/IP.
     * @param String the query
     * @return the whois string
     */
    protected static String GetWhois(String aServer,String aQuery)
    {
        return GetWhois( aServer, aQuery, 43);            //Default WHOIS port is 43
    }
    
    /**
     * Gets the whois string for a given query to a given host/IP.
     * @param String the query
     * @return the whois string
     */
    protected static String GetWhois(String aServer,String aQuery, int aPort)
    {
        return GetWhois(aServer, aQuery, aPort, true, null);
    }
    
    /**
     * Gets the whois string for a given query to a given host/IP.
     * @param String the query
     * @return the whois string
     */
    protected static String GetWhois(String aServer,String aQuery, int aPort, boolean aUseLineSep, String charSet)
    {
        final int port = aPort;        // whois port default is 43
        Socket connection = null;
        PrintStream out = null;
        BufferedReader in = null;
        try 
        {
            connection = new Socket(aServer,port);
            connection.setSoTimeout(10000); //Timeout is 10 seconds
            out = new PrintStream(connection.getOutputStream());
            if(charSet==null)
            {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }
            else
            {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream(), charSet));
            }
            String line = "";

            // send the query
            if(aUseLineSep)
                out.println(aQuery);
            else
                out.print(aQuery);
            StringBuffer response = new StringBuffer();
            while ((line = in.readLine()) != null )
            {
                if(line.trim().length()>0)
                {
                    response.append(line.trim() + "\n");
                }
            }
            return response.toString();
        } catch (java.net.UnknownHostException e) 
        {
            Log("Whois: unknown host: " + aServer, e);
            return null;
        } 
        catch (IOException e)
        {
            // On the first IOException the query is sent once more without the line separator; a
            // second failure returns null, so there is at most one retry.
            if(!aUseLineSep)
            {
                Log("Whois: could not connect to whois server: " , e);
                return null;
            }
            return GetWhois(aServer, aQuery, aPort,false, charSet);
        } 
        finally
        {
            if (in != null)
                try
                {
                    in.close();
                }
                catch (Exception ex)
                {
                }
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
                if (connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
        }
    }

    /**
     * Strips dots and parenthesis that can be found around some date strings
     */
    protected static String StripDotsAndParanthesis(String aString)
    {
        if(aString == null)
            return null;
        try
        {
            // The length check stops the loop on an all-dot string, leaving it empty.
            while (aString.length() > 0 && aString.charAt(aString.length()-1) == '.')
            {
                aString = aString.substring(0,aString.length()-1);
            }
            if(aString.startsWith("(")) 
            {
                aString = aString.substring(1);
            } 
            if(aString.endsWith(")")) 
            {
                aString = aString.substring(0,aString.length()-1);
            }
        }
        catch(Exception e)
        {}
        return aString;
    }
    
    /**
     * Parses out the value given the criteria.
     * @param aCriteria the criteria
     * @param aIsRegEx if aCriteria is a reg ex
     * @param aWhoisString the string to parse for the value
     * @return the value
     */
    protected String ParseValue(String aCriteria,boolean aIsRegEx,String aWhoisString)
    {
        if(aWhoisString == null)
            return null;
        String regDate = null;

        if(!aIsRegEx)
        {
            String []lines = aWhoisString.split("\n");

            if(lines == null)
                return null;

            for(int i=0;i<lines.length;i++)
            {
                String line = lines[i].trim();
                if(line.toLowerCase().startsWith(aCriteria.toLowerCase()))
                {
                    // The prefix is cut by aCriteria's length, so "Expires: 5 May." with criteria
                    // "expires:" gives "5 May".
                    regDate = StripDotsAndParanthesis(line.substring(aCriteria.length()).trim());
                    break;
                }
            }
        }
        else
        {                        
            Pattern p = GetPattern(aCriteria);
            Matcher m = p.matcher(aWhoisString);
            if(m.find()) 
            {
                regDate = StripDotsAndParanthesis(m.group(1));
            }
        }
        return regDate;
    }

    /**
     * Parses out the values given the criteria.
     * @param aCriteria the criteria
     * @param aParseType one of kRegEx, kLineStart or kLineContains
     * @param aWhoisString the string to parse for the values
     * @return the values
     */
    protected Vector ParseValues(String aCriteria, int aParseType, String aWhoisString)
    {
        Vector values = new Vector();

        if(aParseType == kRegEx)
        {
            Pattern p = GetPattern(aCriteria);
            String s;
            Matcher m = p.matcher(aWhoisString);
            while(m.find()) 
            {
                s = StripDotsAndParanthesis(m.group(1));
                values.add(s);
            }
        }
        else
            if(aParseType == kLineStart)
            {
                String []lines = aWhoisString.split("\n");
                String s;

                if(lines == null)
                    return null;

                for(int i=0;i<lines.length;i++)
                {
                    String line = lines[i].trim();
                    if(line.toLowerCase().startsWith(aCriteria.toLowerCase()))
                    {
                        s = StripDotsAndParanthesis(line.substring(aCriteria.length()).trim());
                        values.add(s);
                    }
                }
            }
            else
                if(aParseType == kLineContains)
                {
                    String []lines = aWhoisString.split("\n");
                    String s;

                    if(lines == null)
                        return null;

                    for(int i=0;i<lines.length;i++)
                    {
                        String line = lines[i].trim();
                        // Only the line is lower-cased here, not aCriteria, so criteria with
                        // capitals never match in this mode.
                        if(line.toLowerCase().indexOf(aCriteria) != -1)
                        {
                            // In this mode the whole line is kept, not just the part after the
                            // criteria.
                            s = StripDotsAndParanthesis(line.trim());
                            values.add(s);
                        }
                    }
                }

                return values;            
    }
    
    /**
     * Parses the date given the format and raw date
     * @param aDateFormat the format of the date
     * @param aRawDate the raw date to be parsed
     * @return the date in an orderable form
     */
    protected Date ParseDate(String aDateFormat, String aRawDate)
    {
        SimpleDateFormat format = new SimpleDateFormat(aDateFormat, Locale.ENGLISH);
        try 
        {
            Date date = format.parse(aRawDate);
            return date;
        } 
        catch (Exception e) 
        {            
        }
        return null;
    }
    
    /**
     * Parses the english date - long mode(Month day, year)
     * @param aRawDate the raw string 
     * @return the date
     */
    protected Date ParseIntegerDate(String aRawDate)
    {
        // Expects the English long form, as in "January 5, 2009"; null on failure.
        try 
        {
            Date date = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH).parse(aRawDate);
            return date;
        } 
        catch (Exception e) 
        {
        }
        return null;
    }

    /**
     * Helper class for Email/Contact processing
     */
    protected static class EmailContactObject
    {
        /**
         * Construcs a new EmailContactObject giving the first and last name
         * @param aFirstName the first name
         * @param aLastName the last name
         * @param aEmail the email of the contact
         */
        public EmailContactObject(String aFirstName,String aLastName,String aEmail)
        {
        	//Numele se va afisa cu prima litera in caps
        	if ( aFirstName.length() > 0 )
        		mFirstName = Character.toString(Character.toUpperCase(aFirstName.charAt(0)))+aFirstName.substring(1).toLowerCase();
        	else
        		mFirstName = aFirstName;
        	
        	if ( aLastName.length() > 0 )
        		mLastName = Character.toString(Character.toUpperCase(aLastName.charAt(0)))+aLastName.substring(1).toLowerCase();
        	else
        		mLastName = aLastName;
            mEmail = aEmail;
        }
        
        /**
         * Returns the first name
         * @return String the first name
         */
        public String GetFirstName()
        {
            return mFirstName;
        }
        
        /**
         * Returns the last name
         * @return String the last name
         */
        public String GetLastName()
        {
            return mLastName;
        }
        
        /**
         * Returns the email
         * @return String the email
         */
        public String GetEmail()
        {
            return mEmail;
        }
        
        /**
         * Returns the hashcode
         * @return int the hashcode
         */
        public int hashCode()
        {
            // Built from toString, so it matches equals, which compares the same three fields.
            return toString().hashCode();
        }
        
        /**
         * Returns a string representation of the object
         * @return String the string representation
         */
        public String toString()
        {
            return mFirstName+kSpace+mLastName+" <"+mEmail+">";
        }
        
        /**
         * Checks for the equality of the object
         * @return boolean true if the object is equal, false otherwise
         */
        public boolean equals(Object o)
        {
            if(!(o instanceof EmailContactObject))
            {
                return false;
            }
            EmailContactObject co = (EmailContactObject)o;
            return co.GetFirstName().equals(GetFirstName()) && co.GetLastName().equals(GetLastName()) && co.GetEmail().equals(GetEmail());
        }
        private String mFirstName,mLastName,mEmail;
    }    

    /**
     * Transform names and emails into contact objects.
     * @param names a Vector of String representing names
     * @param emails a vector of String representing emails
     * @param nameSeparator the separator of the in the names
     * @param firstNameFirst true indicates the first name is before the last
     * @return the vector of String[] {first name, last name, email}
     */
    protected static Vector GetContactObjects(Vector names,Vector emails,String nameSeparator,boolean firstNameFirst)
    {
        Vector v = new Vector();
        if(emails.size() > names.size())
        {
            for(int i=0;i<emails.size();i++)
            {
                if(i < names.size())
                {
                    String name = (String)names.get(i), email = (String)emails.get(i);

                    String []brokenName = BreakName(name,firstNameFirst,nameSeparator);
                    EmailContactObject c = new EmailContactObject(brokenName[0],brokenName[1],email);
                    if(!v.contains(c))
                    {
                        v.add(c);
                    }
                }
                else
                {
                    String email = (String)emails.get(i);

                    EmailContactObject c = new EmailContactObject("","",email);
                    if(!v.contains(c))
                    {
                        v.add(c);
                    }
                }
            }
        }
        else
        {
            // Here names.size() is at least emails.size(), so names.get(i) stays in range.
            for(int i=0;i<emails.size();i++)
            {
                String name = (String)names.get(i), email = (String)emails.get(i);

                String []brokenName = BreakName(name,firstNameFirst,nameSeparator);
                EmailContactObject c = new EmailContactObject(brokenName[0],brokenName[1],email);
                if(!v.contains(c))
                {
                    v.add(c);
                }
            }
        }
        // Unwraps to plain String[3] rows so callers do not depend on the helper class.
        Vector rawContacts = new Vector();
        for(int i=0;i<v.size();i++)
        {
            EmailContactObject o = (EmailContactObject)v.get(i);
            String []rawObject = new String[3];
            rawObject[0] = o.GetFirstName();
            rawObject[1] = o.GetLastName();
            rawObject[2] = o.GetEmail();
            rawContacts.add(rawObject);
        }
        return rawContacts;
    }
    
    /**
     * Transform names and emails into contact objects.
     * @param names a Vector of String representing names
     * @param emails a vector of String representing emails
     * @param nameSeparators the separator of the in the names
     * @param firstNameFirst true indicates the first name is before the last
     * @return the vector of String[] {first name, last name, email}
     */
    protected static Vector GetContactObjects(Vector names,Vector emails,String []nameSeparators,boolean firstNameFirst)
    {
        Vector v = new Vector();
        if(emails.size() > names.size())
        {
            for(int i=0;i<emails.size();i++)
            {
                if(i < names.size())
                {
                    String name = (String)names.get(i), email = (String)emails.get(i);
                    
                    String []brokenName = BreakName(name,firstNameFirst,nameSeparators);
                    EmailContactObject c = new EmailContactObject(brokenName[0],brokenName[1],email);
                    if(!v.contains(c))
                    {
                        v.add(c);
                    }
                }
                else
                {
                    String email = (String)emails.get(i);
                    
                    EmailContactObject c = new EmailContactObject("","",email);
                    if(!v.contains(c))
                    {
                        v.add(c);
                    }
                }
            }
        }
        else
        {
            for(int i=0;i<emails.size();i++)
            {
                String name = (String)names.get(i), email = (String)emails.get(i);

                String []brokenName = BreakName(name,firstNameFirst,nameSeparators);
                EmailContactObject c = new EmailContactObject(brokenName[0],brokenName[1],email);
                if(!v.contains(c))
                {
                    v.add(c);
                }
            }
        }
        Vector rawContacts = new Vector();
        for(int i=0;i<v.size();i++)
        {
            EmailContactObject o = (EmailContactObject)v.get(i);
            String []rawObject = new String[3];
            rawObject[0] = o.GetFirstName();
            rawObject[1] = o.GetLastName();
            rawObject[2] = o.GetEmail();
            rawContacts.add(rawObject);
        }
        return rawContacts;
    }
    
    /**
     * Breaks a name into two pieces, first name and last name
     * @param aFullName the name 
     * @param aFirstNameFirst true indicates the first name is before the last
     * @param aSeparator the separator between the two names
     * @return the array containing the two pieces
     */
    protected static String []BreakName(String aFullName,boolean aFirstNameFirst, String aSeparator)
    {
        aFullName = aFullName.trim();
        String []name = new String[2];
        if(aFirstNameFirst)
        {
            int idx = aFullName.indexOf(aSeparator);
            if(idx == -1)
            {        
                name[0] = aFullName;
                name[1] = "";                
            }
            else
            {
                name[0] = aFullName.substring(0,idx).trim();
                // Skips exactly one character, so a separator longer than one character would
                // leave its tail in the last name.
                name[1] = aFullName.substring(idx+1).trim();
            }
        }
        else
        {
            int idx = aFullName.lastIndexOf(aSeparator);
            if(idx == -1)
            {        
                name[0] = aFullName;
                name[1] = "";
            }
            else
            {
                name[1] = aFullName.substring(0,idx).trim();
                name[0] = aFullName.substring(idx+1).trim();
            }
        }
        return name;
    }

    /**
     * Breaks a name into two pieces, first name and last name
     * @param aFullName the name 
     * @param aFirstNameFirst true indicates the first name is before the last
     * @param aSeparators the separators between the two names
     * @return the array containing the two pieces
     */
    protected static String []BreakName(String aFullName,boolean aFirstNameFirst, String []aSeparators)
    {
        aFullName = aFullName.trim();
        String []name = new String[2];
        // Stays 1 when no separator is found; then the early return means len is never used.
        int len = 1;
        if(aFirstNameFirst)
        {
            int idx = -1;
            for(int i=0;i<aSeparators.length;i++)
            {
                idx =  aFullName.indexOf(aSeparators[i]);
                if(idx != -1)
                {
                    len = aSeparators[i].length();
                    break;
                }
            }
            if(idx == -1)
            {        
                name[0] = aFullName;
                name[1] = "";
                return name;
            }
            name[0] = aFullName.substring(0,idx).trim();
            name[1] = aFullName.substring(idx+len).trim();
        }
        else
        {
            int idx = -1;
            for(int i=0;i<aSeparators.length;i++)
            {
                // This branch searches forward like the other, so the first occurrence is used
                // here too, not the last.
                idx =  aFullName.indexOf(aSeparators[i]);
                if(idx != -1)
                {
                    len = aSeparators[i].length();
                    break;
                }
            }
            if(idx == -1)
            {        
                name[0] = aFullName;
                name[1] = "";
            }
            else
            {
                name[1] = aFullName.substring(0,idx).trim();
                name[0] = aFullName.substring(idx+len).trim();
            }
        }
        return name;
    }
    
    /**
     * Logs an exception
     * @param message the message to log
     * @param e the exception to log
     */
    protected static void Log(String message, Exception e)
    {
        // Logging is off until SetLogger supplies a logger.
        if(message == null || mLogger == null)
            return;
        mLogger.log(Level.INFO,message,e);
    }
    
    /**
     * Logs a message
     * @param message the message to log
     */
    protected static void Log(String message)
    {
    	if(message == null || mLogger == null)
    		return;
    	mLogger.log(Level.INFO,message);
    }
    
    /**
     * @see com.evdevel.linkmanager.searchengine.IWhois#SetLogger(java.util.logging.Logger)
     */
    public void SetLogger(Logger aLogger)
    {
        mLogger = aLogger;
    }
    /**
     * The logger
     */
    public static Logger mLogger;
}
