package com.evdevel.util;

/**
 * Importing keywords into a list.
 */
public interface KeywordImporter {

	/**
	 * Takes the imported keywords, one at a time.
	 */
	public interface KeywordListener {

		public void addKeywordText(String text);
	}
}
