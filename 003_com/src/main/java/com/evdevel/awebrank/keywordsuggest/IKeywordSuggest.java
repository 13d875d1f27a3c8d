/*
 * Contract for a keyword suggestion source: build the lookup URL for a keyword, parse the returned
 * HTML into results, and supply display text and an icon.
 */
package com.evdevel.awebrank.keywordsuggest;

import java.util.ArrayList;

import javax.swing.ImageIcon;

public interface IKeywordSuggest {
	
	public static int TYPE_STANDARD  = 0;
	public static int TYPE_ALTERNATE = 1;
	
	String           GetURL(String keyword);
	ArrayList        GetResultsFromPage(String htmlText, String keyword);
	String           GetDisplay(String keyword);
	ArrayList        GetKeywordSuggestSources();
	ImageIcon        GetImage(String keyword);
	boolean        HasPriorityFirst();
    
}
