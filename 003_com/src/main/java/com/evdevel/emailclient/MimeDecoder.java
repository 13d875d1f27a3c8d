package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;

public class MimeDecoder {
	
    /**
     * Read decoded headers by parsing and searching for encoded patterns
     * and transforming them to correct characters.
     * See RFC 2047 (MIME Part Three: Message Header Extensions for Non-ASCII Text)
     * @param headerContent the raw header value
     * @return the decoded header, or null if headerContent is null
     */
	 public static String decodeHeader(String headerContent) {
		 
		String result = null;
 
		if (headerContent != null) {
			
	        // Groups: charset, B or Q encoding, then the encoded text, as in "=?charset?B?text?=".
	        Pattern pat = Pattern.compile("=\\?([^?]+)\\?([BQbq])\\?(\\p{ASCII}+)\\?="); // an encoded word
	        Matcher m = pat.matcher(headerContent);
	         
	        // Each pass replaces only the first encoded word, then re-matches on the new string,
	        // so "=?a?B?x?= =?a?B?y?=" needs two passes.
	        while (m.find()) {
	        	String charsetCode = m.group(0);
	        	 try {
	        	 String decoded = MimeUtility.decodeText(charsetCode);
	        	 if (decoded.equals(charsetCode)) { // left as is, look further along the same text
	        		 continue;
	        	 }
	        	 result = m.replaceFirst(Matcher.quoteReplacement(decoded));
	        	 } catch (UnsupportedEncodingException e) {          
	        		 AbstractApplication.log(Level.INFO,  "MimeDecoder could not decode " + headerContent);
	        		 break;
	        	 }
	        	 
	        	 if (result != null) { // if replace was found go on; otherwise avoid infinite loop 
	        		m = pat.matcher(result);
	        	 } else {
	        	    break; 
	        	 }
	        }
	   	           
	        // With no encoded word the raw header comes back unchanged; only a null input returns
	        // null.
	        if (result == null) { // if nothing was found return the off the server header
   		        result = headerContent;
	        }         
		}// end if - header not null
			
		return result;
	}
 
}
