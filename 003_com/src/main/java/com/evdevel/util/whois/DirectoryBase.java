package com.evdevel.util.whois;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Represents a directory lookup
 */
public abstract class DirectoryBase implements DirectoryLookup {
	/** Directory name (e.g. "DMOZ") */
	private String name;
	
	/** Results of parsing, produced by {@link #parse} */
	protected ArrayList results;
	
	/** URL retrieved from the last parsed response */
	protected String url; 

	/**
	 * Set directory's name
	 * @param name The name (e.g. "DMOZ")
	 */
	public void setName(String name) {
		this.name = name;
	}
	/* (non-Javadoc)
	 * @see DirectoryLookup#getName()
	 */
	public String getName(){
		return name;
	}
	/* (non-Javadoc)
	 * @see DirectoryLookup#getResults()
	 */
	public Object getResults() {
		return results;
	}
	
	/* (non-Javadoc)
	 * @see DirectoryLookup#getUrl()
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * Compile a case-insensitive, dot all pattern 
	 * @param pattern The pattern to compile
	 * @return The compiled pattern
	 */
	protected static Pattern compilePattern(String pattern) {
		// Case-insensitive and DOTALL so tag names match in any case and ".*?" spans line breaks
		// in HTML.
		return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}
}
