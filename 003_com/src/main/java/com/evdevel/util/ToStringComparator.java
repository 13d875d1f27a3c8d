/*
 * Orders objects by their toString text. It is case-insensitive and ascending unless configured
 * otherwise.
 */
package com.evdevel.util;

import java.util.Comparator;

/**
 * ToStringComparator is a Comparator that compares objects by their
 * toString() values. Null arguments compare as equal.
 */
public class ToStringComparator implements Comparator {

	boolean ascending = true;
	
	boolean caseSensitive = false;
	
	/**
	 * getDefault returns this one shared instance, so its setters change the order for every
	 * caller that uses it.
	 */
	private static final ToStringComparator DEFAULT = new ToStringComparator();
	
	public ToStringComparator() {
		
	}
	
	public ToStringComparator(boolean ascending, boolean caseSensitive) {
		this.ascending = ascending;
		this.caseSensitive = caseSensitive;
	}
	
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}
	
	public boolean isAscending() {
		return this.ascending;
	}
	
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		if (o1 == null || o2 == null){
            // A null on either side returns 0, so a null counts as equal to every other element.
            return 0;
        } else {
        	int result;
            if (this.caseSensitive) { 
            	result = o1.toString().compareTo(o2.toString());
            }
            else {
            	result = o1.toString().compareToIgnoreCase(o2.toString());
            }            
			// Descending order negates the result. For example, "a" against "b" gives a negative
			// value when ascending and a positive one when descending.
			return (ascending) ? result : -result;
        }
	}

	public static ToStringComparator getDefault() {
		return DEFAULT;
	}
	
}
