package com.evdevel.util.keywordanalyzer;

/**
 * A heading row of a category (such as the keyword a block of factors is about): it shows its
 * value only and earns no points.
 */
public class KeywordHeading extends KeywordDetail {

	public KeywordHeading(String value) {
		super(value, value, null, 0, 0, true);
	}
}
