/*
 * One condition on a keyword name. It holds a pattern type, the pattern text, a negation flag, and
 * the operation that joins it to the next item in a category's list.
 */
package com.evdevel.awebrank.project;

import com.evdevel.awebrank.ui.UserInterface;

import java.io.Serializable;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class QueryFilterItem implements Serializable{
	
	public static final long serialVersionUID = 1111111L;
	
	public static final int kPatternTypeExactMatch = 0;
	public static final int kPatternTypeBeginsWith = 1;
	public static final int kPatternTypeEndsWith = 2;
	public static final int kPatternTypeContains = 3;
	public static final int kPatternTypeRegEx = 4;

	private int mPatternType;
	private String mPattern;
	private boolean mNegation; 
	/**
	 * Read by QueryCategory, where 1 joins with OR and 2 with AND.
	 */
	private int mOperation;

	/**
	 * 0 unless given by a constructor or SetId.
	 */
	int mId;
	
	public QueryFilterItem(int patternType, String pattern, boolean negation, int op) {
		mPattern = pattern;
		mPatternType = patternType;
		mNegation = negation;
		mOperation = op;
	}

	public QueryFilterItem(int id, int patternType, String pattern, boolean negation, int op) {
		this(patternType, pattern, negation, op);
		mId = id;
	}
	
	public int GetOperation() {
		return mOperation;
	}
	
	public int GetId() {
		return mId;
	}

	public void SetId(int id) {
		mId = id;
	}
	
	public int GetPatternType() {
		return mPatternType;
	}
 
	public void SetPatternType(int patternType) {
		mPatternType = patternType;
	}
	
	public String GetPattern() {
		return mPattern;
	}
	
	public void SetPattern(String pattern) {
		mPattern = pattern;
	}
	
	public boolean GetNegation() {
		return mNegation;
	}
	
	public void SetNegation(boolean negation) {
		mNegation = negation;
	}
	
	/**
	 * Exact match and regex are case-sensitive. Begins-with, ends-with and contains compare
	 * lowercased text. An invalid regex counts as a match, and an unknown type as no match, before
	 * negation is applied. Example: contains "shoe", negated, on "Red Shoes" gives false.
	 */
	public boolean Matches(String querName) {
		
		boolean matches = false;
		
		switch (mPatternType) {
		case kPatternTypeExactMatch: 
			matches = querName.equals(mPattern);
			break;
		case kPatternTypeBeginsWith:
			matches = querName.toLowerCase().startsWith(mPattern.toLowerCase());
			break;			
		case kPatternTypeEndsWith:
			matches = querName.toLowerCase().endsWith(mPattern.toLowerCase());
			break;			
		case kPatternTypeContains:
			matches = (querName.toLowerCase().indexOf(mPattern.toLowerCase()) != -1);
			break;			
		case kPatternTypeRegEx:
			try {
				 matches = Pattern.matches(mPattern, querName);
			} catch (PatternSyntaxException exc) {
				//invalid regular expression
				matches = true;
			}
			break;			
		}
		
		if (mNegation)
			return !matches;
		else
			return matches;
	}
	
	/**
	 * Builds "[not ]<type label>: '<pattern>'" from localized resource strings. An unknown type
	 * adds no label.
	 */
	public String toString() {
		
		StringBuffer patternTypeDescription = new StringBuffer();
		
		if (mNegation)
			patternTypeDescription.append(UserInterface.GetSimpleResource("not")).append(" ");
		
		switch (mPatternType) {
		case kPatternTypeExactMatch:
			patternTypeDescription.append(UserInterface.GetSimpleResource("exact.match"));
			break;
		case kPatternTypeBeginsWith:
			patternTypeDescription.append(UserInterface.GetSimpleResource("filter.beginswith"));
			break;
		case kPatternTypeEndsWith:
			patternTypeDescription.append(UserInterface.GetSimpleResource("filter.ends.with"));
			break;
		case kPatternTypeContains:
			patternTypeDescription.append(UserInterface.GetSimpleResource("filter.contains"));
			break;
		case kPatternTypeRegEx:
			patternTypeDescription.append(UserInterface.GetSimpleResource("filter.regex"));
			break;
		}
		
		patternTypeDescription.append(": '").append(mPattern).append("'");
		 
		return patternTypeDescription.toString();
	}
}
