package com.evdevel.util.keywordanalyzer;

import com.evdevel.util.seo.TableMeta;

/**
 * A heading row of a category (the keyword a block of factors is about): it shows its value only
 * and earns no points.
 */
public class KeywordHeading extends KeywordDetail {

	private static final TableMeta.Factor HEADING = new TableMeta.Factor("heading", KeywordCategory.ON_PAGE_KEYWORD, 0,
		TableMeta.AT_LEAST, 0, 0);

	public KeywordHeading(String value) {
		super(HEADING, value, null);
	}

	/**
	 * Overrides the factor's rule so that a heading never adds to the item's score.
	 */
	public double getScore() {
		return 0;
	}
}
