/*
 * Describes one client URL. It matches addresses either by prefix against its name or, when a
 * regular expression is set, by a whole-string pattern match. It also carries an RGB color and a
 * stop-if-found flag. The constructor can parse all of these from one space-separated line.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientURL {

    private String name;
	private String regEx;
	private Pattern pattern;
	private int red, green, blue;
	private Color color;
	private boolean stopIfFound;
	
    /**
     * Without a space only the name is set, the color stays null and its components stay 0.
     * Otherwise the tokens are: name, red, green, blue, then optionally an active flag with a
     * regex, then optionally a stop flag. Example: "name 255 0 0 1 .*x.* 1" sets red, the regex
     * and stop-if-found. Any parse failure is logged, and fields set before it remain.
     */
    public ClientURL (String name) {

		if (name.indexOf(" ") == -1) {
			this.name = name;
			return;
		}
		try {
			StringTokenizer inputs = new StringTokenizer(name, " ");
			int active = 0;
			this.name = inputs.nextToken();
			this.SetColor(Integer.valueOf(inputs.nextToken()).intValue(), 
				          Integer.valueOf(inputs.nextToken()).intValue(), 
				          Integer.valueOf(inputs.nextToken()).intValue());
			
			if (inputs.hasMoreTokens()) {
				active = Integer.valueOf(inputs.nextToken()).intValue();
				// The regex token is consumed even when its flag is not 1, so the stop flag that
				// follows stays aligned.
				String urlRegEx = inputs.nextToken(); 
				
				if (active == 1)
					this.SetURLRegEx(urlRegEx);
			}
				
			if (inputs.hasMoreTokens()) { 
				active = Integer.valueOf(inputs.nextToken()).intValue();
				
				if (active == 1)
					this.SetStopIfFound(true);
			}
			
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO,"The URL \"" + name + "\" could not be imported."
						 , e);
			
		}
	}

	public void SetName(String theName) {
		String protocol = GetProtocol(theName);     	 
		if (theName.startsWith(protocol))
			name = theName;
		else 
			name = protocol + theName;
	}

	public String GetName() {
		return name;
	}
	
	public String toString() {
		return name;
	}

	public boolean HasRegEx() {
		if (regEx == null)
			return false;
		
		return true;
	}
	
	/**
	 * Without a regex, the URL must start with the name after one trailing slash is removed. The
	 * name is not lowercased here, so it only matches a lowercase URL if it is lowercase itself.
	 * With a regex, the entire URL must match.
	 */
	public boolean MatchesLowerCase(String urlLowerCase) {
	
		if (regEx == null) {
		
			String tmp = name;
			if (tmp.endsWith("/"))
				tmp = tmp.substring(0, tmp.length()-1); 
		
			if (urlLowerCase.startsWith(tmp))
				return true;          

			return false;

		} else {

			Matcher		 matchFound = pattern.matcher(urlLowerCase);

			if(matchFound.matches()) 
				return true;			
			else
				return false;
		}
	}

	/**
	 * A constant keeps hashCode consistent with equals, but every instance hashes alike.
	 */
	public int hashCode(){
		return 0;
	}
	
	/**
	 * Compares name, RGB components and regex. The stop flag and the Color object are ignored.
	 */
	public boolean equals(Object obj) {

		if (!(obj instanceof ClientURL)) return false;

		ClientURL clientURL = (ClientURL)obj;		
	
		if (!clientURL.GetName().equals(name)) 
			return false;
		
		if (clientURL.red != this.red)
			return false;
		
		if (clientURL.green != this.green)
			return false;
		
		if (clientURL.blue != this.blue)
			return false;
		
		if (clientURL.regEx == null) {
			if (this.regEx != null)
				return false;
		} else {
		    if (!clientURL.regEx.equals(regEx))
			  return false;
		}
		
		return true;
	}
	
 	/**
 	 * An invalid expression throws from Pattern.compile before regEx is assigned, leaving the
 	 * previous state. Null clears both the pattern and the regex.
 	 */
 	public void SetURLRegEx(String regEx) {
 		if (regEx != null)
			 pattern = Pattern.compile(regEx);
 		else 
 			pattern = null;
 		this.regEx = regEx;
	}
	
	public String GetURLRegEx() {
		return regEx;
	}
	
	/**
	 * A component outside 0–255 makes the Color fall back to black, while the raw values are kept
	 * for equals.
	 */
	public void SetColor(int red, int green, int blue) {
        this.red = red;
		this.green = green; 
		this.blue = blue;
		
		try{
			this.color = new Color(this.red, this.green, this.blue);
		} catch (IllegalArgumentException exc) {
			this.color = new Color(0,0,0);
		}
	}
	
	public Color GetColor() {
		return color;
	}
		 
	 public static String GetProtocol(String url) {
	
	 	String protocol = "http://";
		URL theURL = null;
	 	try {
	 		theURL = new URL(url);
	 		protocol = theURL.getProtocol() + "://";
	 	} catch (MalformedURLException exc) {
	 	}	
	
	 	return protocol;
	 } 
	 
     public void SetStopIfFound(boolean stopIfFound) {
		this.stopIfFound = stopIfFound;
	 }

	 public boolean GetStopIfFound() {
		 return stopIfFound;
	 }
	 
	 /**
	  * Case-sensitive ordering by name. Elements that are not ClientURL objects cause a
	  * ClassCastException.
	  */
	 public static class NameComparator implements Comparator {
			
		public int compare(Object o1, Object o2) {
			
			ClientURL curl1 = (ClientURL)(o1);
			ClientURL curl2 = (ClientURL)(o2);
		 
			return curl1.GetName().compareTo(curl2.GetName());	
		}
	 }
}
