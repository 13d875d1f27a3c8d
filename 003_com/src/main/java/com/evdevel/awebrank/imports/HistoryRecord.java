/*
 * Turns the text of one history record into the inherited fields date, searchEngine, keyword, url,
 * position and page. The constructor stores the text and calls duplicate(), which reads each value
 * as the text between its tag and the next tag. It converts the value through HistoryImporter, a
 * Julian day number or Integer.parseInt, and then returns null. A missing tag or a non-numeric
 * position or page makes the constructor throw.
 */
package com.evdevel.awebrank.imports;

import com.evdevel.AbstractApplication;
import com.evdevel.util.JulianDay;

import java.util.StringTokenizer;
import java.util.logging.Level;

public class HistoryRecord extends HistoryRecord2 
{
	private String content;   
	
	public HistoryRecord(String txt) throws Exception
	{
		content = txt;
		this.duplicate();
	}
	
	 //---------------------
	 //the fields of the XML record
	    private static final String runDateTag        	= "RunDate";
	    private static final String statusCodeTag     	= "StatusCode";
	    private static final String engineTag			= "Engine";
	    private static final String keywordTag       	= "Keyword";
	    private static final String keywordAltTag       	= "Keyword";
	    private static final String urlTag    			= "URL";
	    private static final String urlAltTag    		= "URL";
	    private static final String positionTag 		= "Position";
	    private static final String positionAltTag 	= "Position";
	    private static final String positionExcludingSponsoredTag 	= "PositionExcludingSponsored";
	    private static final String pageTag             = "Page";
	    private static final String matchesScannedTag   = "MatchesScanned";
	    
	    
	
	 @Override
	 protected HistoryRecord2 duplicate() throws Exception 
	 {
        String runDateVal = null;
        
        runDateVal = extractValue(runDateTag,statusCodeTag);
        date = this.parseJulianDate(runDateVal);
        
        String engineVal = extractValue (engineTag, keywordTag);
        searchEngine = HistoryImporter.getDomainForEngine(engineVal);
        String keywordVal = extractValue(keywordTag, urlTag);
        keyword = keywordVal;
        
		
        String urlVal = this.extractValue(urlTag,positionTag);
        url = HistoryImporter.toUrl(urlVal);
        
		String positionVal = extractValue(positionTag,positionExcludingSponsoredTag);
		// Page is read only for a positive position; otherwise page keeps whatever value it
		// already had.
		position = Integer.parseInt(positionVal);	
		
		 //if we found a positive position then look also for page
        if(position >0)
        {
        	//page
        	String pageVal = this.extractValue(pageTag,matchesScannedTag);
        	page = Integer.parseInt(pageVal);
        }

        
        return null;
	 }
	
	    private String extractValue(String tagBegin, String tagEnd)
	    {

	        int i = -1;
	        i = content.indexOf(tagBegin);
	        int j = content.indexOf(tagEnd);
	        // s runs from the first occurrence of tagBegin up to the first occurrence of tagEnd.
	        // If either tag is absent, or tagEnd comes first, substring throws.
	        String s =  content.substring(i, j);
	        String prefix;

	        // stripPrefix removes the prefix length plus one characters, so a normal tag loses
	        // exactly its own name. For Keyword the prefix is "Keywor" (6 characters), so 7
	        // characters go. URL loses its name plus the next two characters, because its prefix
	        // is 4 characters long.
	        if(tagBegin.equals(urlTag))
	        {
	            prefix = s.substring(0, tagBegin.length() + 1);
	        } else
	        {
	            prefix = s.substring(0, tagBegin.length() - 1);
	        }

	        return this.stripPrefix(s,prefix).trim();
	    }
	    
	    private int parseJulianDate(String date)
	    {
	    	// Only the first space-separated token is used, and it is split on '-' into year,
	    	// month and day in that order. Fewer than three parts makes nextToken throw, outside
	    	// the try below.
	    	StringTokenizer stz = new StringTokenizer(date, " ");//strip time
	    	
	    	String justDate = stz.nextToken();
	    	
	    	stz = new StringTokenizer(justDate,"-");
	    	
	    	String year = stz.nextToken();
	    	String month = stz.nextToken();
	    	String day = stz.nextToken();
	    	

	    	
	    	int jd = -1;

	    	// Non-numeric parts or a JulianDay failure are logged, and the result stays -1.
	    	try
	    	{
	    		JulianDay jday = new JulianDay(Integer.parseInt(year), Integer.parseInt(month),
	    				Integer.parseInt(day));
	    		jd = jday.GetJulianDay();
	    	}
	    	catch(Exception me)
	    	{
                AbstractApplication.log(Level.INFO, me.toString(), me);
                
	    	}

	    	return jd;

	    }

	    private String stripPrefix(String value, String prefix)
	    {
	        // value normally starts with prefix, because extractValue cuts both from the same
	        // text.
	        if(!value.startsWith(prefix))
	        {
	            return value;
	        } else
	        {
	            return value.substring(prefix.length() + 1);
	        }
	    }

}
