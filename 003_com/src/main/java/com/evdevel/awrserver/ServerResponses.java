/*
 * Holds six fixed reply words as public string constants, spelled exactly as written here; for
 * example, ok is "OK".
 */
package com.evdevel.awrserver;

public class ServerResponses {
	
	public static final String failed = 			"Failed";
	public static final String ok = 				"OK";
	public final static String bye = 				"Bye";
	public final static String notAllowed =  		"NotAllowed";
	public final static String tooManyDays =  		"TooManyDays";
	public final static String no =  				"No";
	
	

}
