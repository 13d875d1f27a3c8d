/*
 * Checks that escapeSql doubles each single quote, so two adjacent quotes become four, and passes
 * empty and null input through unchanged.
 */
package com.evdevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SqlEscaperTest
{
	@Test
	void doublesEveryQuoteOnceAndLeavesEmptyInputAlone()
	{
		assertEquals("O''Neil''s ''''", SqlEscaper.escapeSql("O'Neil's ''"));
		assertEquals("", SqlEscaper.escapeSql(""));
		assertNull(SqlEscaper.escapeSql(null));
	}
}
