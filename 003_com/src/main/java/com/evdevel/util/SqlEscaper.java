/*
 * Doubles every single quote so a string can be placed inside a quoted SQL literal, using a
 * general literal substring replacer.
 */
package com.evdevel.util;

/**
 * Static utility to escape special characters in SQL statements.
 *
 */
public class SqlEscaper {
	private SqlEscaper() {}

	public static String escapeSql(String str) {
		return replaceAllOccurrences(str,"'", "''");
	}

	private static String replaceAllOccurrences(final String strToChange,
			final String occurence, final String newValue) {
		// Null or empty input is returned as is.
		if (strToChange == null || strToChange.length() == 0 || occurence == null || newValue == null)
			return strToChange;
		
		final StringBuffer buf = new StringBuffer(strToChange.length());
		int prevIndex = 0, k;
		while ((k = strToChange.indexOf(occurence, prevIndex)) != -1) {
			buf.append(strToChange.substring(prevIndex, k)).append(newValue);
			// Scanning resumes after the matched text, so it's becomes it''s and inserted quotes
			// are never rescanned.
			prevIndex = k + occurence.length();
		}
		buf.append(strToChange.substring(prevIndex));
		return buf.toString();
	}
}
